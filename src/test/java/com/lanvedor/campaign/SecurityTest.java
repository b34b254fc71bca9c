/*
 * Checks the API's bearer-token guard and its incoming error log. A request with no token gets a
 * 401 with a JSON body, and a token from as(...) is accepted. A token that names the right issuer
 * but is signed with an RSA key made inside the test is refused. A failing request adds a row to
 * t_incoming_api_error_log that records the request's path.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SecurityTest extends ApiTestSupport {

    @Test
    void routesNeedATokenOfTheIssuer() throws Exception {
        client.get().uri("/api/departments").exchange()
                .expectStatus().isUnauthorized()
                .expectBody().jsonPath("$.status").isEqualTo(401).jsonPath("$.message").isEqualTo("No autorizado.");

        as("security-user").get().uri("/api/departments").exchange().expectStatus().isOk();

        // A new 2048-bit key pair on each run means the signature can match no key the server
        // knows, even though the issuer, subject and one-minute expiry all look valid.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        SignedJWT foreign = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256),
                new JWTClaimsSet.Builder().issuer(ISSUER).subject("intruder")
                        .claim("preferred_username", "intruder")
                        .expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
        foreign.sign(new RSASSASigner(generator.generateKeyPair().getPrivate()));
        client.get().uri("/api/departments").header("Authorization", "Bearer " + foreign.serialize())
                .exchange().expectStatus().isUnauthorized();
    }

    @Test
    void aFailedRequestIsLoggedInTheIncomingErrorLog() {
        long before = ((Number) sql("SELECT COUNT(*) FROM t_incoming_api_error_log")).longValue();
        as("security-user").get().uri("/api/departments/987654321").exchange()
                .expectStatus().is4xxClientError();
        // The newest row by id must hold the path of the request that just failed, and the count
        // must have grown past the value read before the call.
        Object path = sql("SELECT path FROM t_incoming_api_error_log ORDER BY id DESC LIMIT 1");
        assertThat(((Number) sql("SELECT COUNT(*) FROM t_incoming_api_error_log")).longValue()).isGreaterThan(before);
        assertThat(path).isEqualTo("/api/departments/987654321");
    }
}
