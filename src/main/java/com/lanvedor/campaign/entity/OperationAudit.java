/*
 * Maps t_operation_audit: one audited operation. It records who ran it, the operation type, the
 * target id as text, the result status, free-text details and the source.
 */
package com.lanvedor.campaign.entity;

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
@Table("t_operation_audit")
public class OperationAudit {

    @Id
    private Long id;
    private String userName;
    private String operationType;
    private String targetId;
    private String status;
    private String details;
    private String source;
}
