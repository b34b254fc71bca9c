/*
 * One bulk recipient: a phone, string variables keyed by name, and a free-form JSON context kept
 * as a Jackson tree.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BulkRecipientDto {
    private String phone;
    private Map<String, String> variables;
    private JsonNode contexto;
}
