// Stand-in for the Keycloak-style JWT issuer (sign-in server), not the real service.
// An RSA key pair is made at start (tokens do not survive a restart).
//   GET  /jwks                               public JWK set (point spring...jwt.jwk-set-uri here)
//   GET  /.well-known/openid-configuration   issuer + jwks_uri (for ...jwt.issuer-uri=http://localhost:8090)
//   GET  /token?username=U&roles=R1,R2&resource=RES[&email=..&name=..&empresa=..]   (or the same as a POST form)
//        -> {"access_token": "<RS256 JWT>", "token_type": "Bearer", "expires_in": 3600}
// Claims: iss, sub (name-based UUID of U), iat, exp (+1 h), jti, typ, azp=RES, preferred_username=U,
// email (U@example.com unless given), name (U unless given), given_name=U, empresa (only if given),
// resource_access.<RES>.roles = roles (RES defaults to "campaign"), realm_access.roles = roles + offline_access.
package com.lanvedor.stubs;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SignInStandIn {

    private final RSAKey key;

    SignInStandIn() throws Exception {
        key = new RSAKeyGenerator(2048).keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.RS256)
                .keyID(UUID.randomUUID().toString()).generate();
    }

    void start(int port) throws Exception {
        Web.start("localhost", port, this::handle);
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String issuer = Web.origin(ex);
        switch (path) {
            case "/jwks", "/protocol/openid-connect/certs" ->
                    Web.send(ex, 200, "application/json", new JWKSet(key.toPublicJWK()).toString()
                            .getBytes(StandardCharsets.UTF_8));
            case "/.well-known/openid-configuration" -> {
                var doc = Web.obj();
                doc.put("issuer", issuer);
                doc.put("jwks_uri", issuer + "/jwks");
                doc.put("token_endpoint", issuer + "/token");
                doc.putArray("id_token_signing_alg_values_supported").add("RS256");
                doc.putArray("subject_types_supported").add("public");
                doc.putArray("response_types_supported").add("token");
                Web.json(ex, 200, doc);
            }
            case "/token" -> {
                Map<String, String> p = "POST".equals(ex.getRequestMethod())
                        ? Web.params(new String(Web.body(ex), StandardCharsets.UTF_8))
                        : Web.query(ex);
                String username = p.getOrDefault("username", "").trim();
                if (username.isEmpty()) {
                    var err = Web.obj();
                    err.put("error", "invalid_request");
                    err.put("error_description", "username is required");
                    Web.json(ex, 400, err);
                    return;
                }
                var out = Web.obj();
                out.put("access_token", mint(issuer, username, p));
                out.put("token_type", "Bearer");
                out.put("expires_in", 3600);
                Web.json(ex, 200, out);
            }
            default -> Web.json(ex, 404, Web.obj().put("error", "not found: " + path));
        }
    }

    private String mint(String issuer, String username, Map<String, String> p) throws Exception {
        List<String> roles = new ArrayList<>();
        for (String r : p.getOrDefault("roles", "").split(",")) {
            if (!r.isBlank()) {
                roles.add(r.trim());
            }
        }
        String resource = p.getOrDefault("resource", "").isBlank() ? "campaign" : p.get("resource").trim();
        List<String> realmRoles = new ArrayList<>(roles);
        realmRoles.add("offline_access");
        long now = System.currentTimeMillis();

        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString())
                .issueTime(new Date(now))
                .expirationTime(new Date(now + 3_600_000L))
                .jwtID(UUID.randomUUID().toString())
                .claim("typ", "Bearer")
                .claim("azp", resource)
                .claim("scope", "openid profile email")
                .claim("preferred_username", username)
                .claim("email", p.getOrDefault("email", username + "@example.com"))
                .claim("name", p.getOrDefault("name", username))
                .claim("given_name", username)
                .claim("resource_access", Map.of(resource, Map.of("roles", roles)))
                .claim("realm_access", Map.of("roles", realmRoles));
        if (p.containsKey("empresa")) {
            claims.claim("empresa", p.get("empresa"));
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID())
                .type(JOSEObjectType.JWT).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }
}
