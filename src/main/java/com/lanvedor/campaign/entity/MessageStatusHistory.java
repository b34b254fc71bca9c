/*
 * Maps t_message_status_history: one status event of a message, linked by Meta's message id. Each
 * row has an error code and description, and the raw webhook payload as JsonNode.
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
@Table("t_message_status_history")
public class MessageStatusHistory {

    @Id
    private Long id;
    private String messageId;
    private String status;
    private String errorCode;
    private String errorDescription;
    private JsonNode rawPayload;
    private LocalDateTime createdAt;
}
