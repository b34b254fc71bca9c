/*
 * Maps t_flow: a flow of one business phone, stored with Meta's flow id and its name and status.
 * Its categories and flow JSON are kept as JsonNode, along with the JSON version and the time of
 * the last sync.
 */
package com.lanvedor.campaign.entity;

import com.fasterxml.jackson.databind.JsonNode;
import java.time.LocalDateTime;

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
@Table("t_flow")
public class Flow {

    @Id
    private Long id;
    private Long businessPhoneId;
    private String metaFlowId;
    private String name;
    private String status;
    private JsonNode categories;
    private JsonNode flowJson;
    private String jsonVersion;
    private LocalDateTime lastSyncAt;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
