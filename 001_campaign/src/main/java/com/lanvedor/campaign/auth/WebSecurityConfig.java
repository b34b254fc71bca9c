/*
 * Builds the single reactive security filter chain for the service. Requests are authorized by
 * path and authenticated as OAuth2 resource-server calls, with JwtAuthConverter turning each JWT
 * into an authentication. Failures are written by the injected entry point and access-denied
 * handler. Method security is also enabled, so @PreAuthorize role checks on controllers run after
 * this chain has let a request through.
 */
package com.lanvedor.campaign.auth;

import com.lanvedor.campaign.interceptors.CustomAccessDeniedHandler;
import com.lanvedor.campaign.interceptors.CustomAuthenticationEntry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableReactiveMethodSecurity;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@Configuration
@EnableWebFluxSecurity
@EnableReactiveMethodSecurity
public class WebSecurityConfig {

    private final JwtAuthConverter jwtAuthConverter;
    private final CustomAuthenticationEntry customAuthenticationEntryPoint;
    private final CustomAccessDeniedHandler customAccessDeniedHandler;

    public WebSecurityConfig(
            JwtAuthConverter jwtAuthConverter,
            CustomAuthenticationEntry customAuthenticationEntryPoint,
            CustomAccessDeniedHandler customAccessDeniedHandler) {
        this.jwtAuthConverter = jwtAuthConverter;
        this.customAuthenticationEntryPoint = customAuthenticationEntryPoint;
        this.customAccessDeniedHandler = customAccessDeniedHandler;
    }


    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
        // Unauthenticated requests to protected paths go to the entry point, which replies 401
        // with JSON. Authenticated requests that the filter chain refuses go to the access-denied
        // handler.
        return http
                .exceptionHandling(exceptionHandling -> exceptionHandling
                        .authenticationEntryPoint(customAuthenticationEntryPoint)
                        .accessDeniedHandler(customAccessDeniedHandler))
                .authorizeExchange(authorize -> authorize
                        .pathMatchers(HttpMethod.OPTIONS, "/**").permitAll()
                        .pathMatchers("/instance/notify-registration").permitAll()
                        .pathMatchers(
                                "/v3/api-docs/**",
                                "/swagger-ui-docs.html",
                                "/swagger-ui/**",
                                "/webjars/**"
                        ).permitAll()
                        .anyExchange().authenticated())
                .oauth2ResourceServer(oauth2 -> oauth2
                        .jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter)))
                .csrf(csrf -> csrf.disable())
                .build();
    }

}
