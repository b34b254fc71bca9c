/*
 * Full business phone record with its tokens and app id, which BusinessPhoneResponse leaves out;
 * Lombok supplies the builder, accessors and both constructors.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessPhoneDto {
    private Long id;
    private String name;
    private String phoneNumber;
    private String verifiedName;
    private String displayPhoneNumber;
    private String wabaId;
    private String phoneId;
    private String description;
    private String status;
    private String apiToken;
    private String verifyToken;
    private String appId;
    private LocalDateTime createdAt;
}
