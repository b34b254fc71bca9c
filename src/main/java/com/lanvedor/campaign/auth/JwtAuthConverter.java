/*
 * Converts a validated JWT into the reactive authentication object. convert first gathers scope
 * authorities from the stock converter, then adds role authorities read from one configured client
 * entry of the token, and finally picks the principal name from a configurable claim. The injected
 * properties are read again on every call, so both the resource id and the principal claim can be
 * left unset.
 */
package com.lanvedor.campaign.auth;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimNames;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Turns a validated JWT into the request's authentication: the token's scopes plus the client roles
 * under resource_access.&lt;resource-id&gt;.roles as ROLE_ authorities, named by the principal
 * attribute (sub when unset).
 */
@Component
@RequiredArgsConstructor
public class JwtAuthConverter implements Converter<Jwt, Mono<AbstractAuthenticationToken>> {

  /**
   * The stock Spring converter turns each entry of the token's scope or scp claim into a
   * SCOPE_-prefixed authority.
   */
  private final JwtGrantedAuthoritiesConverter scopesConverter = new JwtGrantedAuthoritiesConverter();
  /**
   * Supplies the resource id and the principal attribute; either may be null, and both methods
   * below handle that case.
   */
  private final JwtAuthConverterProperties properties;

  @Override
  public Mono<AbstractAuthenticationToken> convert(Jwt jwt) {
    // Merging into a set drops duplicate authorities and keeps no order; for example, scope "read"
    // plus role "admin" gives SCOPE_read and ROLE_admin.
    Collection<GrantedAuthority> authorities = Stream.concat(
        scopesConverter.convert(jwt).stream(), resourceRoles(jwt).stream())
        .collect(Collectors.toSet());
    // The work is synchronous, so the finished token is only wrapped in a Mono to fit the reactive
    // converter contract.
    return Mono.just(new JwtAuthenticationToken(jwt, authorities, principalName(jwt)));
  }

  private String principalName(Jwt jwt) {
    // A null principal attribute falls back to the standard sub claim.
    String attribute = properties.getPrincipalAttribute() != null
        ? properties.getPrincipalAttribute() : JwtClaimNames.SUB;
    // When the token lacks the chosen claim, this returns null and the principal name is null.
    return jwt.getClaimAsString(attribute);
  }

  @SuppressWarnings("unchecked")
  private Collection<GrantedAuthority> resourceRoles(Jwt jwt) {
    // getClaimAsMap returns null when the token has no resource_access claim.
    Map<String, Object> resourceAccess = jwt.getClaimAsMap("resource_access");
    // Each of these gives no role authorities instead of failing: no claim, no configured resource
    // id, no map under that id, or no collection under roles. Pattern matching binds resource and
    // roles only when its checks pass.
    if (resourceAccess == null || properties.getResourceId() == null
        || !(resourceAccess.get(properties.getResourceId()) instanceof Map<?, ?> resource)
        || !(resource.get("roles") instanceof Collection<?> roles)) {
      return List.of();
    }
    // For example, roles ["admin", "viewer"] become ROLE_admin and ROLE_viewer.
    return ((Collection<String>) roles).stream()
        .map(role -> new SimpleGrantedAuthority("ROLE_" + role))
        .collect(Collectors.toSet());
  }
}
