/*
 * Builds the reactive security filter chain that lets webhook, CORS preflight and API
 * documentation requests through without a token, and requires an authenticated JWT bearer for
 * every other exchange. Validated tokens are turned into authentication objects by the injected
 * JWT converter. Requests with no or bad credentials go to the injected entry point, and
 * authenticated requests that are refused go to the access-denied handler. Method-level security
 * annotations are also switched on.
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

    /**
     * Given to the resource server so each validated JWT is converted into the authentication that
     * later authorization checks read.
     */
    private final JwtAuthConverter jwtAuthConverter;
    private final CustomAuthenticationEntry customAuthenticationEntryPoint;
    private final CustomAccessDeniedHandler customAccessDeniedHandler;

    public WebSecurityConfig(JwtAuthConverter jwtAuthConverter, CustomAuthenticationEntry customAuthenticationEntryPoint,
            CustomAccessDeniedHandler customAccessDeniedHandler) {
        this.jwtAuthConverter = jwtAuthConverter;
        this.customAuthenticationEntryPoint = customAuthenticationEntryPoint;
        this.customAccessDeniedHandler = customAccessDeniedHandler;
    }

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {

        // Path rules are checked in declaration order and the first match wins, so the permitAll
        // matchers must stay ahead of anyExchange; any rule placed after anyExchange would never
        // be reached.
        return http
                .exceptionHandling(exceptionHandling -> exceptionHandling.authenticationEntryPoint(customAuthenticationEntryPoint)
                        .accessDeniedHandler(customAccessDeniedHandler))

                .authorizeExchange(authorize -> authorize.pathMatchers("/webhook/**") // Permitir la ruta webhook sin autenticación
                .permitAll()

                .pathMatchers(HttpMethod.OPTIONS, "/**") // Permitir preflight requests
                .permitAll()

                .pathMatchers("/v3/api-docs/**","/swagger-ui-docs.html", "/swagger-ui/**", "/webjars/**").permitAll()



                .anyExchange().authenticated()

                )
                .oauth2ResourceServer(oauth2 -> oauth2.jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter)))

                .csrf(csrf -> csrf.disable())

                .build();
        

    }
}
