/*
 * Maps t_meta_raw_log: one raw call to Meta for a campaign recipient. A row keeps the method and
 * endpoint, the request and response JSON, the HTTP status, the wamid and the source.
 */
package com.lanvedor.campaign.entity;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_meta_raw_log")
public class MetaRawLog {

    @Id
    private Long id;
    private Long campaignId;
    private String recipientPhone;
    private String method;
    private String endpoint;
    private JsonNode requestPayload;
    private JsonNode responsePayload;
    private Integer statusCode;
    private String wamid;
    private String source;
}
