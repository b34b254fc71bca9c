/*
 * Maps t_flow_response: one answer submitted to a flow. Each row links to the business phone, the
 * flow and the campaign detail, and keeps the contact phone, flow token, flow name, wamid and
 * answer JSON.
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
@Table("t_flow_response")
public class FlowResponse {

    @Id
    private Long id;
    private Long businessPhoneId;
    private Long flowId;
    private Long campaignDetailId;
    private String contactPhone;
    private String flowToken;
    private String flowName;
    private JsonNode responseJson;
    private String wamid;
    private LocalDateTime createdAt;
}
