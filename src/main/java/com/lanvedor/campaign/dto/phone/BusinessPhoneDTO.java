package com.lanvedor.campaign.dto.phone;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of this instance's phone, read by BusinessPhoneRepository.getStateServer4notify and posted
 * to registration.notify.url.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusinessPhoneDTO {
    private String phoneName;
    private String description;
    private String phoneNumber;
    private String phoneBusinessId;
    private String phoneId;
    private Boolean active;
    private Boolean online;
    private String basePath;
}
