/*
 * Maps rows of the vw_detail_history_conversations view onto an entity with Lombok-generated
 * accessors, builder and constructors, read through platform-filtered queries.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table("vw_detail_history_conversations")
public class VwReportHistoryMessage {

    /**
     * conversation_id is the mapped identifier that findById and the other inherited id-based
     * methods match on.
     */
    @Id
    @Column("conversation_id")
    private Long conversationId;

    @Column("id_platform")
    private String idPlatform;

    @Column("message_meta_id")
    private String messageMetaId;

    @Column("message_type_mode")
    private String messageTypeMode;

    // Auditoria
    @Column("created_at")
    private LocalDateTime createdAt;

    private String platform;
    private String nick;
    private String message;
    private String type;
    private String rol;
}
