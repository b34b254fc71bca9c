/*
 * Exercises the AI template routes end to end. Before each test, a fresh business phone is seeded
 * on the Meta service at META and registered under a new department, and a TEXT-header template is
 * created, synced and looked up in t_template_catalog. The texts read back through GET
 * /api/templates/{id} are sent to analyze and optimize, and an analysis is posted back through
 * apply-analysis; both the JSON answer and the catalog row are checked. Two nested classes point
 * openai.api.url at a closed port or an unknown path to check the 502 answer and a 404 that is
 * passed through and logged.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

/** /api/ai/analyze, /api/ai/optimize and /api/ai/apply-analysis against the OpenAI stand-in. */
class TemplateAITest extends ApiTestSupport {

    /**
     * Header, body and footer shared by the setup form and the nested classes; the asserted
     * reasoning quotes words of BODY.
     */
    static final String HEADER = "Oferta exclusiva";
    static final String BODY = "Hola {{1}}, aprovecha 20% de descuento en tu pedido {{2}} hoy.";
    static final String FOOTER = "Tienda F";

    WebTestClient api;
    String phoneNumber;
    long phoneId;
    String templateName;
    long templateId;

    /** A business phone (made-up WABA seeded on the Meta stand-in) and an approved template in the catalog. */
    @BeforeEach
    void phoneAndTemplate() {
        api = as("ai-user", "SUPERADMIN", "CAMPANAS_META");
        // nanoTime modulo 10^8 plus 10^8 always has nine digits, and dropping the first leaves
        // eight with leading zeros kept: 12345 becomes 100012345, then 00012345. The same n builds
        // the WABA id 71n, the phone id 81n and the display number, so repeated runs don't
        // collide.
        String n = String.valueOf(System.nanoTime() % 100_000_000L + 100_000_000L).substring(1);
        WebClient.create(META).post().uri("/_stub/phone_numbers").bodyValue(Map.of("waba_id", "71" + n, "id", "81" + n,
                "display_phone_number", "+51 9" + n, "verified_name", "AI " + n, "status", "CONNECTED",
                "quality_rating", "GREEN", "messaging_limit_tier", "TIER_1K")).retrieve().toBodilessEntity().block();
        long department = json(api.post().uri("/api/departments").bodyValue(Map.of("name", "ai-dep-" + n, "description", "ai")), 201)
                .get("id").asLong();
        phoneId = json(api.post().uri("/api/phones").bodyValue(Map.of("name", "ai-phone-" + n, "phoneId", "81" + n,
                "wabaId", "71" + n, "apiToken", "tok-" + n, "departmentId", department)), 201).get("id").asLong();
        phoneNumber = "519" + n;
        // The phone's phone_number comes from the display number +51 9n with spaces and plus sign
        // gone; wait until it reads 519n before using it as the phoneNumber query value.
        await(() -> phoneNumber.equals(sql("SELECT COALESCE(phone_number, '') FROM t_business_phone WHERE id = $1", phoneId)));

        templateName = "ai_tpl_" + n;
        Map<String, Object> form = new HashMap<>(Map.of("name", templateName, "category", "UTILITY", "language", "es",
                "businessPhoneId", phoneId, "headerFormat", "TEXT", "headerText", HEADER, "bodyText", BODY,
                "footerText", FOOTER, "variableExamples", Map.of("1", "Ana", "2", "A-100")));
        // The template is created for this phone number, and a sync of the phone runs before the
        // catalog lookup, which expects exactly one row for this name and phone.
        json(api.post().uri(b -> b.path("/api/templates").queryParam("phoneNumber", phoneNumber).build()).bodyValue(form), 201);
        api.post().uri("/api/templates/sync/" + phoneId).exchange().expectStatus().isNoContent();
        templateId = ((Number) sql("SELECT id FROM t_template_catalog WHERE name = $1 AND business_phone_id = $2",
                templateName, phoneId)).longValue();
    }

    @Test
    void analyzeOfACatalogTemplateGivesCategoryConfidenceAndReasoning() {
        JsonNode template = json(api.get().uri("/api/templates/" + templateId), 200);
        Map<String, Object> texts = textsOf(template);

        JsonNode analysis = json(api.post().uri("/api/ai/analyze").bodyValue(texts), 200);

        // The predicted category differs from the UTILITY the template was created with, which is
        // what lets apply-analysis show a change.
        assertThat(analysis.get("predictedCategory").asText()).isEqualTo("MARKETING");
        assertThat(analysis.get("confidence").asDouble()).isEqualTo(0.99);
        assertThat(analysis.get("reasoning").asText()).contains("descuento", "aprovecha");
        assertThat(analysis.get("expectedFields")).extracting(JsonNode::asText).contains("customer_name", "order_id");
        assertThat(analysis.get("reclassificationRisk").asText()).isEqualTo("HIGH");
    }

    @Test
    void optimizeReturnsTheRewrittenTexts() {
        JsonNode template = json(api.get().uri("/api/templates/" + templateId), 200);

        JsonNode rewrite = json(api.post().uri("/api/ai/optimize").bodyValue(textsOf(template)), 200);

        // originalCategory comes from the first (analysis) call, not from the rewrite answer
        assertThat(rewrite.get("originalCategory").asText()).isEqualTo("MARKETING");
        assertThat(rewrite.get("optimizedBodyText").asText()).isEqualTo("Hola {{1}}, en tu pedido {{2}} hoy.");
        // A JSON null for optimizedHeaderText means the rewrite drops the header rather than
        // giving new header text.
        assertThat(rewrite.get("optimizedHeaderText").isNull()).isTrue();
        assertThat(rewrite.get("optimizedFooterText").asText()).isEqualTo(FOOTER);
        assertThat(rewrite.get("optimizedVariableExamples").get("2").asText()).isEqualTo("A-100");
        assertThat(rewrite.get("utilityProbability").asDouble()).isEqualTo(0.98);
        assertThat(rewrite.get("removedSignals")).extracting(JsonNode::asText).contains("oferta", "20% de descuento");
    }

    @Test
    void applyAnalysisChangesTheCatalogCategoryAndExpectedFields() {
        JsonNode analysis = json(api.post().uri("/api/ai/analyze").bodyValue(textsOf(json(api.get().uri("/api/templates/" + templateId), 200))), 200);

        // The analyze answer is posted back unchanged as the body for this template name and phone
        // number.
        JsonNode saved = json(api.post().uri(b -> b.path("/api/ai/apply-analysis/" + templateName)
                .queryParam("phoneNumber", phoneNumber).build()).bodyValue(analysis), 200);

        assertThat(saved.get("category").asText()).isEqualTo("MARKETING");
        // The category is checked in the table and again through the API, so it must be stored and
        // not only echoed in the response.
        assertThat(sql("SELECT category FROM t_template_catalog WHERE id = $1", templateId)).isEqualTo("MARKETING");
        assertThat(json(api.get().uri("/api/templates/" + templateId), 200).get("category").asText()).isEqualTo("MARKETING");
        assertThat(String.valueOf(sql("SELECT metadata::text FROM t_template_catalog WHERE id = $1", templateId)))
                .contains("customer_name", "order_id");

        // an UNKNOWN prediction (the parser's fallback) keeps the category; expected_fields are replaced, not appended
        Map<String, Object> unknown = Map.of("predictedCategory", "UNKNOWN", "expectedFields", List.of("invoice_number"));
        // Sent after MARKETING was applied, so a category that is still MARKETING shows that
        // UNKNOWN was ignored.
        json(api.post().uri(b -> b.path("/api/ai/apply-analysis/" + templateName)
                .queryParam("phoneNumber", phoneNumber).build()).bodyValue(unknown), 200);
        assertThat(sql("SELECT category FROM t_template_catalog WHERE id = $1", templateId)).isEqualTo("MARKETING");
        assertThat(String.valueOf(sql("SELECT metadata->>'expected_fields' FROM t_template_catalog WHERE id = $1", templateId)))
                .isEqualTo("[\"invoice_number\"]");
    }

    @Test
    void unknownTemplateOrPhoneAnswersNotFound() {
        Map<String, Object> analysis = Map.of("predictedCategory", "UTILITY");
        // The name prefixed no_such_ matches no template, and the 404 message repeats the name
        // that was looked up.
        api.post().uri(b -> b.path("/api/ai/apply-analysis/no_such_" + templateName).queryParam("phoneNumber", phoneNumber).build())
                .bodyValue(analysis).exchange().expectStatus().isNotFound()
                .expectBody().jsonPath("$.message").isEqualTo("Plantilla no encontrada: no_such_" + templateName);
        // The number prefixed 000 matches no phone, and the 404 message repeats it.
        api.post().uri(b -> b.path("/api/ai/apply-analysis/" + templateName).queryParam("phoneNumber", "000" + phoneNumber).build())
                .bodyValue(analysis).exchange().expectStatus().isNotFound()
                .expectBody().jsonPath("$.message").isEqualTo("BusinessPhone no encontrado: 000" + phoneNumber);
        assertThat(sql("SELECT category FROM t_template_catalog WHERE id = $1", templateId)).isEqualTo("UTILITY");
    }

    /** The OpenAI host unreachable (a closed local port): the routes answer the failed call as 502. */
    @Nested
    @TestPropertySource(properties = "openai.api.url=http://localhost:1/v1/chat/completions")
    class WithOpenAIDown extends ApiTestSupport {

        @Test
        void analyzeAndOptimizeAnswerBadGateway() {
            Map<String, Object> texts = Map.of("headerText", HEADER, "bodyText", BODY);
            // a refused connection is tried again twice, with backoff, before the 502
            WebTestClient ai = as("ai-user").mutate().responseTimeout(Duration.ofSeconds(30)).build();
            // Both routes make the same outbound call, and each must map the refused connection to
            // 502 with the Bad Gateway error name.
            for (String route : List.of("/api/ai/analyze", "/api/ai/optimize")) {
                ai.post().uri(route).bodyValue(texts).exchange()
                        .expectStatus().isEqualTo(502)
                        .expectBody().jsonPath("$.error").isEqualTo("Bad Gateway")
                        .jsonPath("$.message").value(m -> assertThat((String) m).startsWith("Error de conexion con el servicio externo"));
            }
        }
    }

    /** OpenAI answering an error status: passed through when 4xx, and each failure logged in t_api_error_log. */
    @Nested
    @TestPropertySource(properties = "openai.api.url=http://localhost:8092/v1/unknown-route")
    class WithOpenAIRefusing extends ApiTestSupport {

        @Test
        void anErrorStatusIsPassedThroughAndLogged() {
            // Counted before the call with the same filters, so rows written by other tests don't
            // matter; exactly one more row afterwards shows that the single failure was logged
            // once.
            long before = ((Number) sql("SELECT COUNT(*) FROM t_api_error_log WHERE api_target = 'OPENAI' AND status_code = 404")).longValue();
            as("ai-user").post().uri("/api/ai/analyze").bodyValue(Map.of("bodyText", BODY)).exchange()
                    .expectStatus().isNotFound()
                    .expectBody().jsonPath("$.error").isEqualTo("OpenAI API Error")
                    .jsonPath("$.message").value(m -> assertThat((String) m).contains("Unknown request URL"));
            assertThat(((Number) sql("SELECT COUNT(*) FROM t_api_error_log WHERE api_target = 'OPENAI' AND status_code = 404"))
                    .longValue()).isEqualTo(before + 1);
        }
    }

    /**
     * Builds the analyze and optimize request body from a template's components. The lower-cased
     * type plus Text names each key, so HEADER gives headerText, BODY gives bodyText and FOOTER
     * gives footerText. A component with no text gives an empty string through path(). The
     * variable examples are fixed to those the template was created with.
     */
    static Map<String, Object> textsOf(JsonNode template) {
        Map<String, Object> texts = new HashMap<>();
        for (JsonNode c : template.get("components")) {
            texts.put(c.get("type").asText().toLowerCase() + "Text", c.path("text").asText());
        }
        texts.put("variableExamples", Map.of("1", "Ana", "2", "A-100"));
        return texts;
    }
}
