package com.lanvedor.campaign.dto.phone;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Phone registered at startup when whatsapp.phone.id has no row; bound from "phone.autoregister"
 * like config.AutoRegisterProperties.
 */
@Configuration
@ConfigurationProperties(prefix = "phone.autoregister")
@Data
public class AutoRegisterDTO {
    /**
     * Relaxed binding maps keys such as phone-name or phone_name under phone.autoregister onto
     * these fields.
     */
    private String phoneName;
    private String description;
    private String phoneNumber;
    private String phoneNumberId;
    private String phoneBusinessId;
    /**
     * Primitive boolean, so a missing property binds as false.
     */
    private boolean active;
}
