/*
 * Body bound from JSON; among these fields, only phoneId carries a constraint.
 */
package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Registration notice an instance posts to /instance/notify-registration (same fields as
 * dto.phone.BusinessPhoneDTO).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusinessPhoneDTO {
    private String phoneName;
    private String description;
    private String phoneNumber;
    private String phoneBusinessId;
    /**
     * NotBlank rejects null, empty and whitespace-only values, but only when the object goes
     * through bean validation.
     */
    @NotBlank
    private String phoneId;
    private Boolean active;
    private Boolean online;
    private String basePath;
}
