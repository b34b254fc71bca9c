/*
 * Carries one submitted flow response. Ids link it to a business phone, a flow and a campaign
 * detail, and the answer is kept as a raw JSON tree. Lombok adds accessors, a builder and both
 * constructors.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * Jackson leaves out null fields when it serializes, so a partly built instance writes only the
 * keys that were set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FlowSubmissionDto {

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
