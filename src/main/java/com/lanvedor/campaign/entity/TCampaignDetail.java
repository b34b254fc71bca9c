/*
 * Maps t_campaign_detail a second time, next to CampaignDetail. It carries a conversation id, the
 * template as text, a delivered flag and a message error, linked to its campaign by campaignId.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@NoArgsConstructor
@Table("t_campaign_detail")
public class TCampaignDetail {

    @Id
    private Long id;

    private String conversationId;

    private String messageTemplate;

    private Boolean delivered;

    private String messageId;

    private String messageError;

    private String messageStatus;

    private Long campaignId;

    private LocalDateTime createdAt;
}
