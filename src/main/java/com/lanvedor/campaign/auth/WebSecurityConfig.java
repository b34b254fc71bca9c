/*
 * Configures Spring Security for a reactive WebFlux application and also turns on method-level
 * security. Two custom web filters are built as beans from their repositories and placed around
 * the authentication step: the API-key filter runs before it and the source-header filter after
 * it. Webhook, integration, internal, registration-notify, documentation and all OPTIONS requests
 * pass the authorization rules, while every other exchange needs a JWT accepted by the OAuth2
 * resource server.
 */
package com.lanvedor.campaign.auth;

import com.lanvedor.campaign.integration.auth.ApiKeyWebFilter;
import com.lanvedor.campaign.integration.auth.SourceHeaderWebFilter;
import com.lanvedor.campaign.interceptors.CustomAccessDeniedHandler;
import com.lanvedor.campaign.interceptors.CustomAuthenticationEntry;
import com.lanvedor.campaign.repository.AllowedSourceRepository;
import com.lanvedor.campaign.repository.IntegrationClientRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableReactiveMethodSecurity;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@Configuration
@EnableWebFluxSecurity
@EnableReactiveMethodSecurity
public class WebSecurityConfig {

  /**
   * Its result becomes the authentication that the authenticated rule and the method-security
   * annotations check.
   */
  private final JwtAuthConverter jwtAuthConverter;
  /**
   * Spring calls this when a request to a protected path has no valid authentication.
   */
  private final CustomAuthenticationEntry customAuthenticationEntryPoint;
  /**
   * Spring calls this when an authenticated request is refused.
   */
  private final CustomAccessDeniedHandler customAccessDeniedHandler;

  public WebSecurityConfig(
      JwtAuthConverter jwtAuthConverter,
      CustomAuthenticationEntry customAuthenticationEntryPoint,
      CustomAccessDeniedHandler customAccessDeniedHandler) {
    this.jwtAuthConverter = jwtAuthConverter;
    this.customAuthenticationEntryPoint = customAuthenticationEntryPoint;
    this.customAccessDeniedHandler = customAccessDeniedHandler;
  }

  /**
   * Being a bean lets Spring supply the repository and pass this instance into the filter chain
   * below.
   */
  @Bean
  @SuppressWarnings("null")
  ApiKeyWebFilter apiKeyWebFilter(IntegrationClientRepository integrationClientRepository) {
    return new ApiKeyWebFilter(integrationClientRepository);
  }

  @Bean
  @SuppressWarnings("null")
  SourceHeaderWebFilter sourceHeaderWebFilter(AllowedSourceRepository allowedSourceRepository) {
    return new SourceHeaderWebFilter(allowedSourceRepository);
  }

  @Bean
  @SuppressWarnings("null")
  SecurityWebFilterChain securityWebFilterChain(
      ServerHttpSecurity http,
      ApiKeyWebFilter apiKeyWebFilter,
      SourceHeaderWebFilter sourceHeaderWebFilter) {

    // The path matchers are checked in order and the first match decides, so
    // anyExchange().authenticated() must stay last. With CSRF disabled, state-changing requests
    // are not rejected for lacking a CSRF token.
    final var chain = http.exceptionHandling(exceptionHandling -> exceptionHandling
        .authenticationEntryPoint(customAuthenticationEntryPoint)
        .accessDeniedHandler(customAccessDeniedHandler))
        .addFilterBefore(apiKeyWebFilter, SecurityWebFiltersOrder.AUTHENTICATION)
        .addFilterAfter(sourceHeaderWebFilter, SecurityWebFiltersOrder.AUTHENTICATION)
        .authorizeExchange(
            authorize -> authorize.pathMatchers("/api/webhook/**").permitAll()
                .pathMatchers("/api/integration/**").permitAll()
                .pathMatchers("/internal/tsa/**").permitAll()
                .pathMatchers("/instance/notify-registration").permitAll()
                .pathMatchers(HttpMethod.OPTIONS, "/**").permitAll() // Permitir CORS preflight
                .pathMatchers("/v3/api-docs/**", "/swagger-ui-docs.html", "/swagger-ui/**",
                    "/webjars/**")
                .permitAll()
                .anyExchange().authenticated())
        .oauth2ResourceServer(
            oauth2 -> oauth2
                .jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter)))
        .csrf(ServerHttpSecurity.CsrfSpec::disable)
        .build();

    return chain;
  }

}
