/*
 * Binds the phone.autoregister.* properties to a bean with Lombok getters and setters; unset
 * strings stay null and active defaults to false.
 */
package com.lanvedor.campaign.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "phone.autoregister")
@Data
public class AutoRegisterProperties {
    private String phoneName;
    private String description;
    private String phoneNumber;
    private String phoneNumberId;
    private String phoneBusinessId;
    private boolean active;
}
