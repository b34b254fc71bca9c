/*
 * Maps t_incoming_api_error_log: one failed request received by this service. A row holds the
 * method, path, client IP, error message and the HTTP status that was answered.
 */
package com.lanvedor.campaign.entity;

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
@Table("t_incoming_api_error_log")
public class IncomingApiErrorLog {

    @Id
    private Long id;
    private String method;
    private String path;
    private String clientIp;
    private String errorMessage;
    private Integer statusCode;
    private LocalDateTime createdAt;
}
