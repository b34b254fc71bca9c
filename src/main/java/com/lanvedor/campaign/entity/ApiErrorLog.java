/*
 * Maps t_api_error_log, one row per logged outbound API call. A row stores the target, the HTTP
 * method, the endpoint, the request and response bodies as text, and the status code.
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
@Table("t_api_error_log")
public class ApiErrorLog {

    @Id
    private Long id;
    private String apiTarget;
    private String method;
    private String endpoint;
    private String requestPayload;
    private String responsePayload;
    private Integer statusCode;
    private LocalDateTime createdAt;
}
