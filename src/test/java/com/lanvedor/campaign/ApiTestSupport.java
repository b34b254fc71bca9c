package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Base of the route tests: the whole service on a random port, against the local PostgreSQL, Redis
 * and the stand-ins that bin/services.sh starts; tokens come from the sign-in stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestSupport {

    /**
     * Fixed ports of the local sign-in and Meta services; nothing here starts them, so
     * bin/services.sh must be running first.
     */
    protected static final String ISSUER = "http://localhost:8090";
    protected static final String META = "http://localhost:8091";

    @Autowired
    protected WebTestClient client;

    @Autowired
    protected DatabaseClient db;

    /** A token of the sign-in stand-in for this user, with these client roles. */
    protected static String token(String username, String... roles) {
        // Roles are sent as one comma-joined parameter; with no roles the parameter goes empty.
        Map<String, Object> answer = WebClient.create(ISSUER).get()
                .uri(b -> b.path("/token").queryParam("username", username)
                        .queryParam("roles", String.join(",", roles)).build())
                .retrieve().bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() { })
                .block();
        return (String) answer.get("access_token");
    }

    /** The client with a bearer token of this user. */
    protected WebTestClient as(String username, String... roles) {
        // Each call fetches a fresh token, so a client built once keeps that token for its whole
        // life.
        return client.mutate().defaultHeader("Authorization", "Bearer " + token(username, roles)).build();
    }

    /** The JSON body of a call that answers this status. */
    protected static JsonNode json(WebTestClient.RequestHeadersSpec<?> request, int status) {
        return request.exchange().expectStatus().isEqualTo(status).expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    /** Waits up to 15 s for the condition. */
    protected static void await(BooleanSupplier condition) {
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the 15 s.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            // Reached only after the condition fails, so a condition already true never sleeps;
            // past the deadline this assertion fails the test.
            assertThat(System.nanoTime()).as("condition not met in time").isLessThan(end);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Interruption fails the test instead of returning early as if the condition held.
                throw new IllegalStateException(e);
            }
        }
    }

    /** One value of the first row of a query, or null. */
    protected Object sql(String query, Object... params) {
        DatabaseClient.GenericExecuteSpec spec = db.sql(query);
        for (int i = 0; i < params.length; i++) {
            // Index i binds the placeholder $(i + 1): i = 0 fills $1, i = 1 fills $2.
            spec = spec.bind(i, params[i]);
        }
        // First column of the first row; with no row, block() gives null.
        return spec.map(row -> row.get(0)).first().block();
    }
}
