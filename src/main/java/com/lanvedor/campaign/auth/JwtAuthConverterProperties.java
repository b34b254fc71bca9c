/*
 * Binds the jwt.auth.converter resource id and principal attribute settings into a bean. Lombok
 * generates the setters that binding uses.
 */
package com.lanvedor.campaign.auth;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "jwt.auth.converter")
public class JwtAuthConverterProperties {

  private String resourceId;
  private String principalAttribute;
}
