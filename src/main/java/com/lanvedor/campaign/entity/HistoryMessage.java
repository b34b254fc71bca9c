package com.lanvedor.campaign.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One ThinkAgent chat message; created_at is filled by the table default. The view
 * vw_detail_history_conversations reads this table.
 */
@Data
@NoArgsConstructor
@Table("t_history_message")
public class HistoryMessage {

    /**
     * Only a no-args constructor is generated, so rows are built with setters.
     */
    @Id
    private Long id;

    /**
     * phoneId is a String here, unlike the Long ids used on the campaign tables.
     */
    private String phoneId;

    private String nick;

    private String message;

    private String type;

    private String rol;

    private String messageTypeMode;

    private Long campaignId;
}
