/*
 * Carries one campaign message for a user: rendered body, optional header media, footer, buttons
 * and reply flags, linked to its campaign and detail ids.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CampaignContextDto {
    private String userEmail;
    private String context;
    private String renderedBody;
    private String headerMediaUrl;
    private String headerMediaType;
    private String footerText;
    private List<String> buttons;
    /**
     * Boxed Booleans stay null when unset, so NON_NULL serialization drops them rather than
     * writing false.
     */
    private Boolean requiresResponse;
    private Boolean storeResponse;
    private Long campaignId;
    private Long campaignDetailId;
    private String agentUsername;
    private String responseCondition;
    private String canal;
}
