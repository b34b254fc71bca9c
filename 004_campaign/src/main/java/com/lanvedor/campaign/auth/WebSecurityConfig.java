/*
 * Sets up reactive Spring Security for the service with one filter chain. An API-key filter runs
 * before the authentication stage and a source-header filter runs after it. Webhook, internal and
 * API-doc paths, and every OPTIONS request, pass without a login. Every other request needs an
 * authenticated JWT bearer token. Authentication and authorization failures go to the injected
 * entry point and access-denied handler.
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
   * Plugged into the resource server so that each validated JWT becomes the principal seen by the
   * path rules and by method-level security.
   */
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

  /**
   * Both filters are declared as beans so Spring can inject them into securityWebFilterChain, each
   * built with the repository passed in here.
   */
  @Bean
  ApiKeyWebFilter apiKeyWebFilter(IntegrationClientRepository integrationClientRepository) {
    return new ApiKeyWebFilter(integrationClientRepository);
  }

  @Bean
  SourceHeaderWebFilter sourceHeaderWebFilter(AllowedSourceRepository allowedSourceRepository) {
    return new SourceHeaderWebFilter(allowedSourceRepository);
  }

  @Bean
  SecurityWebFilterChain securityWebFilterChain(
      ServerHttpSecurity http,
      ApiKeyWebFilter apiKeyWebFilter,
      SourceHeaderWebFilter sourceHeaderWebFilter) {
    // Order matters here. The API-key filter sits before the bearer-token authentication stage and
    // the source-header filter right after it. Path rules are matched top to bottom and the first
    // match wins, so the permitAll entries must stay ahead of anyExchange().authenticated(), which
    // catches every remaining path. CSRF protection is turned off for the whole chain.
    return http.exceptionHandling(
            exceptionHandling ->
                exceptionHandling
                    .authenticationEntryPoint(customAuthenticationEntryPoint)
                    .accessDeniedHandler(customAccessDeniedHandler))
        .addFilterBefore(apiKeyWebFilter, SecurityWebFiltersOrder.AUTHENTICATION)
        .addFilterAfter(sourceHeaderWebFilter, SecurityWebFiltersOrder.AUTHENTICATION)
        .authorizeExchange(
            authorize ->
                authorize
                    .pathMatchers("/api/webhook/**")
                    .permitAll()
                    .pathMatchers("/api/integration/webhook/**")
                    .permitAll()
                    .pathMatchers("/internal/tsa/**")
                    .permitAll()
                    .pathMatchers(HttpMethod.OPTIONS, "/**")
                    .permitAll()
                    .pathMatchers(
                        "/v3/api-docs/**",
                        "/swagger-ui-docs.html",
                        "/swagger-ui/**",
                        "/webjars/**")
                    .permitAll()
                    .anyExchange()
                    .authenticated())
        .oauth2ResourceServer(
            oauth2 ->
                oauth2.jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter)))
        .csrf(ServerHttpSecurity.CsrfSpec::disable)
        .build();
  }
}
