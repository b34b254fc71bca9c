package com.lanvedor.campaign.entity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recipient of a bulk campaign, held in memory on Campaign until its detail row is written.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BulkRecipient {
    private String phone;
    /**
     * variables hold per-recipient values; contexto is JSON, the same type as
     * CampaignDetail.contexto.
     */
    private Map<String, String> variables;
    private JsonNode contexto;
}
