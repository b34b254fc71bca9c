/*
 * Provides a default WebClient.Builder bean, which ApiWhatsApp injects and builds on each request.
 */
package com.lanvedor.campaign.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {
    @Bean
    WebClient.Builder webClient() {
        return WebClient.builder();
    }
}
