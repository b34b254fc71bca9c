/*
 * Exercises the integration API end to end through HTTP routes: a one-time setUp builds a
 * department, a phone that must reach CONNECTED, two templates, a channel, an API-key client and
 * an allowed source. The tests then call the integration routes through integration(), which adds
 * that client's key and the allowed source to every request. Outbound sends are checked by polling
 * the request log of the Meta server at META for bodies addressed to a recipient. The per-class
 * lifecycle lets setUp fill instance fields that every test reads. Those include the run suffix n
 * and the recipientSeq counter that recipient() advances.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The integration API: admin routes for API-key clients and allowed sources, then the sends, the
 * programmed sends and the data context reached with a client's key and an allowed X-Source.
 * Setup goes through the routes: a department, a business phone on a made-up WABA of the Meta
 * stand-in, a text template and a DOCUMENT template (APPROVED on the next read), a channel.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IntegrationApiTest extends ApiTestSupport {

    /**
     * Type tokens for decoding JSON bodies. The anonymous subclass keeps the generic Map or List
     * type, which would otherwise be lost to erasure.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() { };
    private static final ParameterizedTypeReference<List<Map<String, Object>>> LIST = new ParameterizedTypeReference<>() { };

    /**
     * Run suffix: nanoTime modulo 100,000,000 gives at most eight digits, so 123456789012 becomes
     * 56789012. It makes names unique across runs, and recipient() parses it as a long.
     */
    private final String n = String.valueOf(System.nanoTime() % 100_000_000L);
    /**
     * Client for the admin routes, built once in setUp and shared by all tests.
     */
    private WebTestClient admin;
    private String metaPhoneId;
    private String businessNumber;
    private String channel;
    private String textTemplate;
    private String pdfTemplate;
    private String apiKey;
    private String source;
    /**
     * Counter behind recipient(). It is an instance field, so it keeps counting across all tests
     * of the shared instance.
     */
    private int recipientSeq;

    /**
     * Runs once before all tests. It can be non-static and write instance fields only because the
     * class uses the PER_CLASS lifecycle.
     */
    @BeforeAll
    void setUp() throws InterruptedException {
        // the start-up sync of every stored phone and the other suites running beside this one
        // can hold a request past the default 5 s
        client = client.mutate().responseTimeout(Duration.ofSeconds(30)).build();
        admin = as("integration-admin");
        Number department = (Number) post(admin, "/api/departments", Map.of("name", "itest-dep-" + n)).get("id");
        // The WABA id and Meta phone id come from the suffix: with n = 56789012 they are 756789012
        // and 7567890121. messagesTo later filters the log on the path "/7567890121/messages".
        String waba = "7" + n;
        metaPhoneId = waba + "1";
        Number phoneId = (Number) post(admin, "/api/phones", Map.of("name", "itest-ph-" + n, "wabaId", waba,
                "phoneId", metaPhoneId, "apiToken", "itest-token", "departmentId", department)).get("id");
        // The loop starts from an empty map so the first status check sees null. It then polls
        // every 200 ms for at most 100 rounds, about 20 s. The assertion after the loop reports a
        // phone that never connected.
        Map<String, Object> phone = Map.of();
        for (int i = 0; i < 100 && !"CONNECTED".equals(phone.get("status")); i++) {
            Thread.sleep(200);
            phone = get(admin, "/api/phones/" + phoneId);
        }
        assertThat(phone.get("status")).isEqualTo("CONNECTED");
        // The business number is read from the phone record, not supplied, and later serves as the
        // phoneNumber query parameter of template, context and response routes.
        businessNumber = (String) phone.get("phoneNumber");

        textTemplate = "itest_txt_" + n;
        pdfTemplate = "itest_pdf_" + n;
        // Text template with one body variable {{1}}. Sends fill it through variables {"1":
        // value}, so "Eva" renders as "Hola Eva".
        post(admin, "/api/templates?phoneNumber=" + businessNumber, Map.of("name", textTemplate,
                "category", "MARKETING", "language", "es", "components", List.of(Map.of("type", "BODY",
                        "text", "Hola {{1}}", "example", Map.of("body_text", List.of(List.of("Ana")))))));
        // Template with a DOCUMENT header, which the send-pdf and per-media bulk tests need.
        post(admin, "/api/templates?phoneNumber=" + businessNumber, Map.of("name", pdfTemplate,
                "category", "UTILITY", "language", "es", "components", List.of(
                        Map.of("type", "HEADER", "format", "DOCUMENT", "example", Map.of("header_handle", List.of("h"))),
                        Map.of("type", "BODY", "text", "Su documento {{1}}",
                                "example", Map.of("body_text", List.of(List.of("X")))))));
        // The lookup below only matches APPROVED rows, so it depends on this sync having stored
        // the templates first.
        admin.post().uri("/api/templates/sync/" + phoneId).exchange().expectStatus().is2xxSuccessful();
        Number textTemplateId = (Number) sql(
                "SELECT id FROM t_template_catalog WHERE name = $1 AND status = 'APPROVED'", textTemplate);
        // Turning requiresResponseDefault on for the text template is what the context test later
        // sees as requiresResponse true.
        admin.put().uri("/api/templates/" + textTemplateId + "/config")
                .bodyValue(Map.of("requiresResponseDefault", true)).exchange().expectStatus().isOk();

        channel = "itest-ch-" + n;
        // The channel value ties sends to this phone; every send passes it as "canal".
        post(admin, "/api/channels", Map.of("channel", "itest", "value", channel, "businessPhoneId", phoneId));
        // Keeps the key from the creation answer for integration(). The preferred username crm-n
        // is what the context later reports as agentUsername.
        apiKey = (String) post(admin, "/api/admin/integration-clients",
                Map.of("name", "crm " + n, "preferredUsername", "crm-" + n)).get("apiKey");
        // Same text as the preferred username, registered separately as an allowed source; answers
        // report it upper-cased.
        source = "crm-" + n;
        post(admin, "/api/admin/allowed-sources", Map.of("name", source));
    }

    @Test
    void adminCreatesReadsUpdatesAndDeletesClientsAndSources() {
        // This local named client hides the inherited client field, so the unauthenticated client
        // is reached below as this.client.
        Map<String, Object> client = post(admin, "/api/admin/integration-clients",
                Map.of("name", "erp " + n, "preferredUsername", "erp-" + n, "description", "ERP"));
        Number id = (Number) client.get("id");
        assertThat((String) client.get("apiKey")).isNotBlank();
        assertThat(client.get("status")).isEqualTo("ACTIVE");
        assertThat(list(admin, "/api/admin/integration-clients")).anyMatch(c -> id.equals(c.get("id")));
        assertThat(get(admin, "/api/admin/integration-clients/" + id).get("preferredUsername")).isEqualTo("erp-" + n);
        Map<String, Object> updated = admin.put().uri("/api/admin/integration-clients/" + id)
                .bodyValue(Map.of("name", "erp2 " + n, "description", "new")).exchange()
                .expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody();
        assertThat(updated).containsEntry("name", "erp2 " + n).containsEntry("description", "new")
                .containsEntry("status", "ACTIVE");
        admin.delete().uri("/api/admin/integration-clients/" + id).exchange().expectStatus().isNoContent();
        admin.get().uri("/api/admin/integration-clients/" + id).exchange().expectStatus().isNotFound();
        assertThat(list(admin, "/api/admin/integration-clients")).noneMatch(c -> id.equals(c.get("id")));
        // the key of a deleted client no longer opens the integration routes
        this.client.get().uri("/api/integration/data/context/593990000001?phoneNumber=" + businessNumber)
                .header("X-API-KEY", (String) client.get("apiKey")).exchange().expectStatus().isUnauthorized();

        Map<String, Object> allowed = post(admin, "/api/admin/allowed-sources", Map.of("name", "erp-" + n, "description", "d"));
        Number sourceId = (Number) allowed.get("id");
        // The source name is stored upper-cased: "erp-" + n comes back as "ERP-" + n.
        assertThat(allowed).containsEntry("name", "ERP-" + n).containsEntry("status", "ACTIVE");
        assertThat(list(admin, "/api/admin/allowed-sources")).anyMatch(s -> sourceId.equals(s.get("id")));
        assertThat(get(admin, "/api/admin/allowed-sources/" + sourceId).get("name")).isEqualTo("ERP-" + n);
        admin.put().uri("/api/admin/allowed-sources/" + sourceId).bodyValue(Map.of("description", "d2"))
                .exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.description").isEqualTo("d2").jsonPath("$.name").isEqualTo("ERP-" + n);
        admin.delete().uri("/api/admin/allowed-sources/" + sourceId).exchange().expectStatus().isNoContent();
        admin.get().uri("/api/admin/allowed-sources/" + sourceId).exchange().expectStatus().isNotFound();
        // A second delete of the same source answers 404, not 204.
        admin.delete().uri("/api/admin/allowed-sources/" + sourceId).exchange().expectStatus().isNotFound();
    }

    @Test
    void quickSendWithTheClientKeyReachesMeta() {
        String to = recipient();
        integration().post().uri("/api/integration/campaigns/quick-send")
                .bodyValue(Map.of("phone", to, "templateName", textTemplate, "canal", channel, "variables", Map.of("1", "Ana")))
                .exchange().expectStatus().isCreated().expectBody()
                .jsonPath("$.status").isEqualTo("SENT")
                .jsonPath("$.source").isEqualTo(source.toUpperCase())
                .jsonPath("$.recipientStatuses[0].messageStatus").isEqualTo("SENT");
        // Waits up to 10 s for exactly one logged message. at() then walks template.name in the
        // JSON body.
        Map<String, Object> sent = sentTo(to, 10);
        assertThat(at(sent, "template", "name")).isEqualTo(textTemplate);
        // Matches the Map.toString form of the body parameter, whose text key holds the variable
        // value.
        assertThat(sent.toString()).contains("text=Ana");
    }

    @Test
    void bulkSendPerMediaReachesMetaWithEachRecipientsDocument() {
        String first = recipient();
        String second = recipient();
        // The per-media bulk route answers 202 with the recipient count, and the sends happen
        // after the answer. That is why each recipient gets a 15 s wait.
        integration().post().uri("/api/integration/campaigns/quick-bulk-send-per-media")
                .bodyValue(Map.of("templateName", pdfTemplate, "canal", channel, "recipients", List.of(
                        Map.of("phone", first, "variables", Map.of("1", "A"), "headerMediaLink", "http://localhost:8093/files/a.pdf",
                                "headerMediaType", "document", "headerMediaFileName", "a.pdf"),
                        Map.of("phone", second, "variables", Map.of("1", "B"), "headerMediaLink", "http://localhost:8093/files/b.pdf",
                                "headerMediaType", "document", "headerMediaFileName", "b.pdf"))))
                .exchange().expectStatus().isAccepted().expectBody()
                .jsonPath("$.status").isEqualTo("ACCEPTED").jsonPath("$.recipients").isEqualTo(2);
        assertThat(sentTo(first, 15).toString()).contains("link=http://localhost:8093/files/a.pdf", "filename=a.pdf", "text=A");
        assertThat(sentTo(second, 15).toString()).contains("link=http://localhost:8093/files/b.pdf", "filename=b.pdf", "text=B");
    }

    @Test
    void pdfSendCarriesTheStoredDocumentAndNeedsADocumentTemplate() {
        // Base64 of a short text starting with the PDF marker. The stored-file route answers with
        // the fileUrl that becomes documentUrl, and the Meta body must carry it as the document
        // link.
        String pdf = Base64.getEncoder().encodeToString("%PDF-1.4 factura".getBytes());
        String url = (String) admin.post().uri("/api/stored-file/save")
                .bodyValue(Map.of("base64", pdf, "contentType", "application/pdf", "filename", "factura.pdf"))
                .exchange().expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody().get("fileUrl");
        String to = recipient();
        integration().post().uri("/api/integration/send-pdf/campaigns/quick-send")
                .bodyValue(Map.of("phone", to, "templateName", pdfTemplate, "canal", channel,
                        "variables", Map.of("1", "F-1"), "documentUrl", url, "documentFilename", "factura.pdf"))
                .exchange().expectStatus().isCreated().expectBody().jsonPath("$.status").isEqualTo("SENT");
        assertThat(sentTo(to, 10).toString()).contains("type=document", "link=" + url, "filename=factura.pdf", "text=F-1");

        // a template without a DOCUMENT header is refused before anything is sent
        String other = recipient();
        // The text template has no DOCUMENT header, so this is refused with 400.
        integration().post().uri("/api/integration/send-pdf/campaigns/quick-send")
                .bodyValue(Map.of("phone", other, "templateName", textTemplate, "canal", channel, "documentUrl", url))
                .exchange().expectStatus().isBadRequest();
        // An unknown channel with the right template answers 404.
        integration().post().uri("/api/integration/send-pdf/campaigns/quick-send")
                .bodyValue(Map.of("phone", other, "templateName", pdfTemplate, "canal", "no-such-" + n, "documentUrl", url))
                .exchange().expectStatus().isNotFound();
        // Read once without waiting, so it only shows that nothing was logged by the time both
        // refusals returned.
        assertThat(messagesTo(other)).isEmpty();
    }

    @Test
    void programmedSendIsSentWhenDue() {
        String to = recipient();
        // Starts 2 s ahead, truncated to whole seconds; toString gives an ISO local date-time
        // without an offset.
        LocalDateTime start = LocalDateTime.now().plusSeconds(2).truncatedTo(ChronoUnit.SECONDS);
        Map<String, Object> campaign = integration().post().uri("/api/integration/programing/campaigns/quick-send")
                .bodyValue(Map.of("phone", to, "templateName", textTemplate, "canal", channel,
                        "variables", Map.of("1", "Prog"), "startDate", start.toString()))
                .exchange().expectStatus().isCreated().expectBody(MAP).returnResult().getResponseBody();
        assertThat(campaign).containsEntry("status", "SCHEDULED").containsEntry("scheduled", true);
        // Right after creation nothing has been sent yet.
        assertThat(messagesTo(to)).isEmpty();
        // the campaign scheduler runs at second 0 of every minute
        assertThat(sentTo(to, 75).toString()).contains("text=Prog");
    }

    @Test
    void regeneratedKeyRefusesTheOldOne() {
        Map<String, Object> client = post(admin, "/api/admin/integration-clients",
                Map.of("name", "regen " + n, "preferredUsername", "regen-" + n));
        String oldKey = (String) client.get("apiKey");
        String context = "/api/integration/data/context/593990000001?phoneNumber=" + businessNumber;
        // A fresh client with no sends gets 404 here. That shows the key itself was accepted,
        // unlike the 401 it gets once replaced.
        this.client.get().uri(context).header("X-API-KEY", oldKey).exchange().expectStatus().isNotFound();
        String newKey = (String) admin.post().uri("/api/admin/integration-clients/" + client.get("id") + "/regenerate-key")
                .exchange().expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody().get("apiKey");
        assertThat(newKey).isNotBlank().isNotEqualTo(oldKey);
        this.client.get().uri(context).header("X-API-KEY", oldKey).exchange().expectStatus().isUnauthorized();
        this.client.get().uri(context).header("X-API-KEY", newKey).exchange().expectStatus().isNotFound();
    }

    @Test
    void integrationRoutesRefuseUnknownSourcesAndMissingCredentials() {
        String to = recipient();
        Map<String, Object> body = Map.of("phone", to, "templateName", textTemplate, "canal", channel, "variables", Map.of("1", "X"));
        String send = "/api/integration/campaigns/quick-send";
        // Valid key plus an unregistered X-Source gives 403.
        client.post().uri(send).header("X-API-KEY", apiKey).header("X-Source", "unknown-" + n).bodyValue(body)
                .exchange().expectStatus().isForbidden();
        // a token of the sign-in issuer is held to the same list
        admin.post().uri(send).header("X-Source", "unknown-" + n).bodyValue(body).exchange().expectStatus().isForbidden();
        // Key without X-Source gives 400, and X-Source without key gives 401.
        client.post().uri(send).header("X-API-KEY", apiKey).bodyValue(body).exchange().expectStatus().isBadRequest();
        client.post().uri(send).header("X-Source", source).bodyValue(body).exchange().expectStatus().isUnauthorized();
        client.post().uri(send).header("X-API-KEY", "not-a-key").header("X-Source", source).bodyValue(body)
                .exchange().expectStatus().isUnauthorized();

        // a source set INACTIVE is refused like an unknown one
        Number inactive = (Number) post(admin, "/api/admin/allowed-sources", Map.of("name", "paused-" + n)).get("id");
        admin.put().uri("/api/admin/allowed-sources/" + inactive).bodyValue(Map.of("status", "INACTIVE"))
                .exchange().expectStatus().isOk();
        // The INACTIVE source is checked on the programmed bulk route. Its start is an hour ahead,
        // so even an accepted request would send nothing during the test.
        client.post().uri("/api/integration/programing/campaigns/quick-bulk-send").header("X-API-KEY", apiKey)
                .header("X-Source", "paused-" + n).bodyValue(Map.of("templateName", textTemplate, "canal", channel,
                        "recipients", List.of(Map.of("phone", to)), "startDate", LocalDateTime.now().plusHours(1).toString()))
                .exchange().expectStatus().isForbidden();
        assertThat(messagesTo(to)).isEmpty();
    }

    @Test
    void contextOfASentPhoneListsItsCampaignAndAResponseIsRecorded() {
        String to = recipient();
        // Sends once and keeps the campaign id that the context must report.
        Number campaignId = (Number) integration().post().uri("/api/integration/campaigns/quick-send")
                .bodyValue(Map.of("phone", to, "templateName", textTemplate, "canal", channel, "variables", Map.of("1", "Eva")))
                .exchange().expectStatus().isCreated().expectBody(MAP).returnResult().getResponseBody().get("id");

        Map<String, Object> context = get(integration(), "/api/integration/data/context/" + to + "?phoneNumber=" + businessNumber);
        assertThat(context).containsEntry("campaignId", campaignId).containsEntry("canal", channel)
                .containsEntry("renderedBody", "Hola Eva").containsEntry("agentUsername", "crm-" + n)
                .containsEntry("requiresResponse", true);
        // The admin route returns the very same context map as the key-authenticated one.
        assertThat(get(admin, "/api/external-campaigns/context/" + to + "?phoneNumber=" + businessNumber)).isEqualTo(context);

        // Records a response for the recipient; the answer echoes the text and phone with a
        // respondedAt time.
        integration().post().uri("/api/integration/data/response?phoneNumber=" + businessNumber)
                .bodyValue(Map.of("phone", to, "responseMessage", "Sí, acepto")).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.responseMessage").isEqualTo("Sí, acepto")
                .jsonPath("$.recipientPhone").isEqualTo(to).jsonPath("$.respondedAt").isNotEmpty();
        admin.get().uri("/api/campaigns/" + campaignId + "/details?phoneNumber=" + businessNumber).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.content[0].responseMessage").isEqualTo("Sí, acepto");
        // One response raises the campaign's responded_count to exactly 1.
        assertThat(((Number) sql("SELECT responded_count FROM t_campaign WHERE id = $1", campaignId.longValue())).intValue())
                .isEqualTo(1);

        // no earlier send, an unknown business number, a response without text
        integration().get().uri("/api/integration/data/context/593990000002?phoneNumber=" + businessNumber)
                .exchange().expectStatus().isNotFound();
        admin.get().uri("/api/external-campaigns/context/" + to + "?phoneNumber=99" + n)
                .exchange().expectStatus().isNotFound();
        admin.post().uri("/api/external-campaigns/response?phoneNumber=" + businessNumber)
                .bodyValue(Map.of("phone", to)).exchange().expectStatus().isBadRequest();
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private WebTestClient integration() {
        // Builds a new client on each call from the shared client, which carries the 30 s timeout,
        // with the key and source as default headers.
        return client.mutate().defaultHeader("X-API-KEY", apiKey).defaultHeader("X-Source", source).build();
    }

    private String recipient() {
        // Builds a 12-digit number "59399" + six digits + "7", where the digits are (n + 7919 ×
        // seq) mod 1,000,000. With n = 56789012 and seq 1 this gives 796931, so 593997969317.
        // Since 7919 and 1,000,000 are coprime, consecutive calls stay distinct for up to a
        // million numbers.
        return String.format("59399%06d7", (Long.parseLong(n) + 7919L * ++recipientSeq) % 1_000_000L);
    }

    /**
     * Any 2xx passes, which covers routes answering 200 or 201.
     */
    private static Map<String, Object> post(WebTestClient as, String uri, Object body) {
        return as.post().uri(uri).bodyValue(body).exchange().expectStatus().is2xxSuccessful()
                .expectBody(MAP).returnResult().getResponseBody();
    }

    private static Map<String, Object> get(WebTestClient as, String uri) {
        return as.get().uri(uri).exchange().expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody();
    }

    private static List<Map<String, Object>> list(WebTestClient as, String uri) {
        return as.get().uri(uri).exchange().expectStatus().isOk().expectBody(LIST).returnResult().getResponseBody();
    }

    @SuppressWarnings("unchecked")
    private static Object at(Map<String, Object> map, String... keys) {
        Object value = map;
        for (String key : keys) {
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    /** The message bodies the Meta stand-in received from our phone for this recipient. */
    private List<Map<String, Object>> messagesTo(String to) {
        // Asks the Meta server's request log for POSTs to this phone's messages path. It keeps
        // only entries whose json is a map addressed to the recipient.
        List<Map<String, Object>> requests = WebClient.create(META).get()
                .uri(b -> b.path("/_stub/requests").queryParam("path", "/" + metaPhoneId + "/messages")
                        .queryParam("method", "POST").build())
                .retrieve().bodyToMono(LIST).block();
        return requests.stream().map(r -> (Map<String, Object>) castMap(r.get("json")))
                .filter(Objects::nonNull).filter(j -> to.equals(j.get("to"))).toList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        // Turns non-map json entries into null so messagesTo can filter them out.
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** Waits up to the given seconds for one message to this recipient. */
    private Map<String, Object> sentTo(String to, int seconds) {
        // Polls every 250 ms, four rounds per second, so 10 s means 40 polls plus request time.
        // The first non-empty result must hold exactly one message, so a duplicate send fails the
        // test.
        for (int i = 0; i < seconds * 4; i++) {
            List<Map<String, Object>> found = messagesTo(to);
            if (!found.isEmpty()) {
                assertThat(found).hasSize(1);
                return found.get(0);
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("Meta stand-in got no message for " + to + " within " + seconds + " s");
    }
}
