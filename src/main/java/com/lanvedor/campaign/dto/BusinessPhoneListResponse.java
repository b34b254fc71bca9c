/*
 * Builder-enabled listing row with identity, naming and status only; it lacks the health, limits
 * and timestamps that BusinessPhoneResponse adds.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Short view of a business phone for listings.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessPhoneListResponse {
    private Long id;
    private String name;
    private String phoneNumber;
    private String description;
    private String verifiedName;
    private String displayPhoneNumber;
    private String status;
}
