package com.lanvedor.campaign;

import java.util.Map;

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

    protected static final String ISSUER = "http://localhost:8090";
    protected static final String META = "http://localhost:8091";

    @Autowired
    protected WebTestClient client;

    @Autowired
    protected DatabaseClient db;

    /** A token of the sign-in stand-in for this user, with these client roles. */
    protected static String token(String username, String... roles) {
        Map<String, Object> answer = WebClient.create(ISSUER).get()
                .uri(b -> b.path("/token").queryParam("username", username)
                        .queryParam("roles", String.join(",", roles)).build())
                .retrieve().bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() { })
                .block();
        return (String) answer.get("access_token");
    }

    /** The client with a bearer token of this user. */
    protected WebTestClient as(String username, String... roles) {
        return client.mutate().defaultHeader("Authorization", "Bearer " + token(username, roles)).build();
    }

    /** One value of the first row of a query, or null. */
    protected Object sql(String query, Object... params) {
        DatabaseClient.GenericExecuteSpec spec = db.sql(query);
        for (int i = 0; i < params.length; i++) {
            spec = spec.bind(i, params[i]);
        }
        return spec.map(row -> row.get(0)).first().block();
    }
}
