/*
 * Tests the flow endpoints end to end. Each test works through /api/flows as a SUPERADMIN user
 * with CAMPANAS_META and checks the result three ways: the API's JSON, the t_flow rows read with
 * sql, and the flow as the server at META reports it. phone() runs before every test and prepares
 * the ground: it seeds a phone number under a fresh WABA on that server, registers a department
 * and a business phone for it, and waits until the phone row is CONNECTED. The suffix n keeps flow
 * names, WABA ids and phone ids apart between tests and runs. webhook() posts a payload signed
 * with HMAC-SHA256 under the phone's app secret, which is how the last test puts replies into
 * /api/flow-responses.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/** /api/flows and /api/flow-responses against the Meta stand-in's flows. */
class FlowTest extends ApiTestSupport {

    /**
     * Used only by webhook() to turn the payload into one string, so the bytes that are signed are
     * the exact bytes that are sent.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A minimal flow.json with version 6.0 and one terminal WELCOME screen whose single-column
     * layout has no children. The tests expect the server to accept it. The broken map in the
     * validation test lacks both version and layout.
     */
    static final Map<String, Object> GOOD_JSON = Map.of("version", "6.0", "screens", List.of(Map.of("id", "WELCOME",
            "title", "Hola", "terminal", true, "layout", Map.of("type", "SingleColumnLayout", "children", List.of()))));

    /**
     * phone() sets these afresh before each test. By default JUnit builds a new instance for each
     * test method, so no test sees another test's values.
     */
    WebTestClient api;
    String n;
    String waba;
    String appSecret;
    long phoneId;

    /** A business phone on a made-up WABA seeded on the Meta stand-in, with an app secret for the webhook. */
    @BeforeEach
    void phone() {
        api = as("flow-user", "SUPERADMIN", "CAMPANAS_META");
        // The remainder is below 10^8, so adding 10^8 gives nine digits, and substring(1) drops
        // the leading 1 to leave eight digits with any zeros kept. For example, a remainder of
        // 4567 gives 100004567 and then "00004567".
        n = String.valueOf(System.nanoTime() % 100_000_000L + 100_000_000L).substring(1);
        waba = "72" + n;
        appSecret = "secret-" + n;
        // Seeds the number under WABA waba with id "82"+n. The same id is registered below as
        // phoneId and sent later as phone_number_id in webhook(), so all three refer to one phone.
        WebClient.create(META).post().uri("/_stub/phone_numbers").bodyValue(Map.of("waba_id", waba, "id", "82" + n,
                "display_phone_number", "+51 9" + n, "verified_name", "Flows " + n, "status", "CONNECTED",
                "quality_rating", "GREEN", "messaging_limit_tier", "TIER_1K")).retrieve().toBodilessEntity().block();
        // The department comes first because registering the phone needs its id.
        long department = json(api.post().uri("/api/departments").bodyValue(Map.of("name", "flow-dep-" + n, "description", "f")), 201)
                .get("id").asLong();
        // The appSecret stored here is the key webhook() signs with, so the signature matches the
        // phone.
        phoneId = json(api.post().uri("/api/phones").bodyValue(Map.of("name", "flow-phone-" + n, "phoneId", "82" + n,
                "wabaId", waba, "apiToken", "tok-" + n, "departmentId", department, "appSecret", appSecret)), 201).get("id").asLong();
        // The status is not CONNECTED yet when the POST returns, so setup polls until it is before
        // any test talks to the server for this phone.
        await(() -> "CONNECTED".equals(sql("SELECT status FROM t_business_phone WHERE id = $1", phoneId)));
    }

    @Test
    void aFlowIsCreatedReadPublishedDeprecatedAndDeleted() {
        // publishOnCreate false leaves the flow in DRAFT both locally and on the server.
        // metaFlowId is the id the server assigned, and every onMeta check uses it.
        JsonNode created = json(api.post().uri("/api/flows").bodyValue(form("survey_" + n, GOOD_JSON, false)), 201);
        long id = created.get("id").asLong();
        String metaId = created.get("metaFlowId").asText();
        assertThat(created.get("status").asText()).isEqualTo("DRAFT");
        assertThat(onMeta(metaId).get("status").asText()).isEqualTo("DRAFT");
        assertThat(metaFlowJson(metaId).get("screens").get(0).get("id").asText()).isEqualTo("WELCOME");

        JsonNode read = json(api.get().uri("/api/flows/" + id), 200);
        assertThat(read.get("name").asText()).isEqualTo("survey_" + n);
        // form() always sends the single category SURVEY.
        assertThat(read.get("categories")).extracting(JsonNode::asText).containsExactly("SURVEY");
        assertThat(read.get("flowJson").get("version").asText()).isEqualTo("6.0");

        // Publish and deprecate each answer 204. Each is checked on the server and then through a
        // local read, so the row must follow the server's status.
        api.post().uri("/api/flows/" + id + "/publish").exchange().expectStatus().isNoContent();
        assertThat(onMeta(metaId).get("status").asText()).isEqualTo("PUBLISHED");
        assertThat(json(api.get().uri("/api/flows/" + id), 200).get("status").asText()).isEqualTo("PUBLISHED");

        api.post().uri("/api/flows/" + id + "/deprecate").exchange().expectStatus().isNoContent();
        assertThat(onMeta(metaId).get("status").asText()).isEqualTo("DEPRECATED");
        assertThat(json(api.get().uri("/api/flows/" + id), 200).get("status").asText()).isEqualTo("DEPRECATED");

        // Meta deletes only a DRAFT flow: a second flow, just created
        JsonNode draft = json(api.post().uri("/api/flows").bodyValue(form("draft_" + n, GOOD_JSON, false)), 201);
        // Deleting the fresh DRAFT removes it on the server. onMeta then fails there, and
        // metaStatus reports the failing status code.
        api.delete().uri("/api/flows/" + draft.get("id").asLong()).exchange().expectStatus().isNoContent();
        assertThat(metaStatus(draft.get("metaFlowId").asText())).isEqualTo(400); // Graph: no such object
        // The row is kept with status DELETED, but the API answers 404 for it from then on.
        api.get().uri("/api/flows/" + draft.get("id").asLong()).exchange().expectStatus().isNotFound();
        assertThat(sql("SELECT status FROM t_flow WHERE id = $1", draft.get("id").asLong())).isEqualTo("DELETED");
    }

    @Test
    void metasRefusalsReachTheCallerAndLeaveTheLocalStatus() {
        // With publishOnCreate true, the create response already reports PUBLISHED.
        JsonNode published = json(api.post().uri("/api/flows").bodyValue(form("at_once_" + n, GOOD_JSON, true)), 201);
        long id = published.get("id").asLong();
        assertThat(published.get("status").asText()).isEqualTo("PUBLISHED");
        assertThat(onMeta(published.get("metaFlowId").asText()).get("status").asText()).isEqualTo("PUBLISHED");

        // The server refuses to delete a PUBLISHED flow. The caller gets 400 with error "Meta API
        // Error", and the server's own text is inside message.
        api.delete().uri("/api/flows/" + id).exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.error").isEqualTo("Meta API Error")
                .jsonPath("$.message").value(m -> assertThat((String) m).contains("Only a DRAFT flow can be deleted"));
        // Publishing a flow that is already published is refused as well. The following check
        // shows the refusal leaves the local status unchanged.
        api.post().uri("/api/flows/" + id + "/publish").exchange().expectStatus().isBadRequest();
        assertThat(sql("SELECT status FROM t_flow WHERE id = $1", id)).isEqualTo("PUBLISHED");

        JsonNode draft = json(api.post().uri("/api/flows").bodyValue(form("not_yet_" + n, GOOD_JSON, false)), 201);
        // Deprecating a DRAFT is refused, and the row keeps DRAFT.
        api.post().uri("/api/flows/" + draft.get("id").asLong() + "/deprecate").exchange().expectStatus().isBadRequest();
        assertThat(sql("SELECT status FROM t_flow WHERE id = $1", draft.get("id").asLong())).isEqualTo("DRAFT");

        api.post().uri("/api/flows/987654321/publish").exchange().expectStatus().isNotFound()
                .expectBody().jsonPath("$.message").isEqualTo("Flow no encontrado con ID: 987654321");
        // form() returns a mutable map so single fields can be overridden. An unknown business
        // phone gives 404, and an empty categories list gives 400.
        Map<String, Object> noPhone = form("orphan_" + n, GOOD_JSON, false);
        noPhone.put("businessPhoneId", 987654321L);
        api.post().uri("/api/flows").bodyValue(noPhone).exchange().expectStatus().isNotFound();
        Map<String, Object> noCategory = form("no_category_" + n, GOOD_JSON, false);
        noCategory.put("categories", List.of());
        api.post().uri("/api/flows").bodyValue(noCategory).exchange().expectStatus().isBadRequest();
    }

    @Test
    void aFlowJsonWithValidationErrorsIsRefusedAsUnprocessable() {
        // The map has no version and its screen has no layout. The expected 422 message starts
        // with a fixed prefix and then carries the server's errors as JSON-escaped text, which is
        // why the quotes appear as backslash-quote.
        Map<String, Object> broken = Map.of("screens", List.of(Map.of("id", "ONLY")));
        api.post().uri("/api/flows").bodyValue(form("broken_" + n, broken, true)).exchange()
                .expectStatus().isEqualTo(422)
                .expectBody().jsonPath("$.message").value(m -> assertThat((String) m)
                        .startsWith("El flow.json tiene errores de validación en Meta")
                        .contains("The property \\\"version\\\" is required", "screens[0].layout"));

        // the local row was saved as DRAFT before the upload (as the code says); publishing it is refused the same way
        Object id = sql("SELECT id FROM t_flow WHERE name = $1 AND business_phone_id = $2", "broken_" + n, phoneId);
        assertThat(sql("SELECT status FROM t_flow WHERE id = $1", id)).isEqualTo("DRAFT");
        // Publishing the stored draft meets the same validation refusal, 422. The row holds a
        // meta_flow_id and the server still lists that flow as DRAFT, so the flow record exists
        // there even though its JSON was refused.
        api.post().uri("/api/flows/" + id + "/publish").exchange().expectStatus().isEqualTo(422);
        assertThat(onMeta(String.valueOf(sql("SELECT meta_flow_id FROM t_flow WHERE id = $1", id))).get("status").asText())
                .isEqualTo("DRAFT");
    }

    @Test
    void aSyncListsTheFlowsOfTheStandIn() {
        // Creates a flow directly on the server under this test's WABA, bypassing the API. Only
        // the sync can bring it into t_flow.
        JsonNode made = WebClient.create(META).post().uri("/" + waba + "/flows").header("Authorization", "Bearer tok")
                .bodyValue(Map.of("name", "made_on_meta_" + n, "categories", List.of("SIGN_UP", "OTHER")))
                .retrieve().bodyToMono(JsonNode.class).block();
        JsonNode kept = json(api.post().uri("/api/flows").bodyValue(form("kept_" + n, GOOD_JSON, true)), 201);

        // Sync for the phone answers 204 with no body, so the results are read through the list
        // route.
        api.post().uri("/api/flows/sync/" + phoneId).exchange().expectStatus().isNoContent();

        JsonNode page = json(api.get().uri("/api/flows?businessPhoneId=" + phoneId), 200);
        // The WABA is fresh for this test, so exactly two flows exist for it: the one made on the
        // server and kept. A total of 2 shows the sync added the first and did not duplicate the
        // second.
        assertThat(page.get("pagination").get("total_count").asLong()).isEqualTo(2);
        JsonNode synced = byName(page.get("content"), "made_on_meta_" + n);
        assertThat(synced.get("metaFlowId").asText()).isEqualTo(made.get("id").asText());
        assertThat(synced.get("status").asText()).isEqualTo("DRAFT");
        assertThat(synced.get("categories")).extracting(JsonNode::asText).containsExactly("SIGN_UP", "OTHER");
        assertThat(synced.has("lastSyncAt")).isTrue();
        // a flow already known keeps its row and its JSON
        JsonNode again = byName(page.get("content"), "kept_" + n);
        assertThat(again.get("id").asLong()).isEqualTo(kept.get("id").asLong());
        assertThat(again.get("flowJson").get("version").asText()).isEqualTo("6.0");
        assertThat(again.get("jsonVersion").asText()).isEqualTo("6.0");

        // The status filter is given in lower case and still matches the PUBLISHED row, and only
        // that row.
        JsonNode published = json(api.get().uri("/api/flows?businessPhoneId=" + phoneId + "&status=published"), 200);
        assertThat(published.get("content")).extracting(f -> f.get("name").asText()).containsExactly("kept_" + n);

        // Syncing an unknown local phone id gives 404.
        api.post().uri("/api/flows/sync/987654321").exchange().expectStatus().isNotFound();
    }

    @Test
    void aFlowReplyOnTheWebhookShowsInFlowResponses() throws Exception {
        // a published flow, a template whose FLOW button opens it, and a campaign send to the contact
        JsonNode flow = json(api.post().uri("/api/flows").bodyValue(form("reply_" + n, GOOD_JSON, true)), 201);
        long flowId = flow.get("id").asLong();
        String phoneNumber = "519" + n;
        // navigateScreen names the WELCOME screen defined in GOOD_JSON, and metaFlowId ties the
        // button to the flow just published.
        Map<String, Object> button = Map.of("type", "FLOW", "text", "Responder",
                "metaFlowId", flow.get("metaFlowId").asText(), "navigateScreen", "WELCOME");
        json(api.post().uri(b -> b.path("/api/templates").queryParam("phoneNumber", phoneNumber).build())
                .bodyValue(Map.of("name", "flow_tpl_" + n, "category", "UTILITY", "language", "es", "businessPhoneId", phoneId,
                        "bodyText", "Cuéntanos cómo fue tu pedido.", "buttons", List.of(button))), 201);
        // After the template sync, the catalog row's flow_id is the local flow id, resolved from
        // the metaFlowId on the button.
        api.post().uri("/api/templates/sync/" + phoneId).exchange().expectStatus().isNoContent();
        assertThat(((Number) sql("SELECT flow_id FROM t_template_catalog WHERE name = $1", "flow_tpl_" + n)).longValue())
                .isEqualTo(flowId);
        // The channel's value is the name that quick-send receives as canal.
        json(api.post().uri("/api/channels").bodyValue(Map.of("channel", "WHATSAPP", "value", "flow-ch-" + n,
                "businessPhoneId", phoneId)), 201);
        // "59399" followed by the last seven digits of n. For n "00004567" this gives
        // "593990004567".
        String contact = "59399" + n.substring(1);
        json(api.post().uri("/api/campaigns/quick-send").bodyValue(Map.of("phone", contact, "templateName", "flow_tpl_" + n,
                "canal", "flow-ch-" + n)), 201);
        // The newest detail row for this contact is the one this send created. The reply is
        // expected to point at it.
        Object detailId = sql("SELECT id FROM t_campaign_detail WHERE recipient_phone = $1 ORDER BY id DESC LIMIT 1", contact);

        webhook(contact, "wamid.reply" + n, "{\"flow_token\":\"ft-" + n + "\",\"rating\":\"5\"}");
        // a reply of a contact who got no campaign is kept too, without a flow
        String stranger = "59398" + n.substring(1);
        webhook(stranger, "wamid.other" + n, "{\"flow_token\":\"ft2-" + n + "\"}");

        JsonNode responses = json(api.get().uri("/api/flow-responses?flowId=" + flowId), 200);
        // Filtering by flowId counts only the contact's reply. The stranger's reply carries no
        // flow, so it is not counted.
        assertThat(responses.get("pagination").get("total_count").asLong()).isEqualTo(1);
        JsonNode reply = responses.get("content").get(0);
        assertThat(reply.get("contactPhone").asText()).isEqualTo(contact);
        assertThat(reply.get("flowToken").asText()).isEqualTo("ft-" + n);
        // response_json arrives as a string inside the webhook, but the API returns it parsed, so
        // rating is read as a field.
        assertThat(reply.get("responseJson").get("rating").asText()).isEqualTo("5");
        assertThat(reply.get("wamid").asText()).isEqualTo("wamid.reply" + n);
        assertThat(reply.get("campaignDetailId").asLong()).isEqualTo(((Number) detailId).longValue());

        JsonNode byContact = json(api.get().uri("/api/flow-responses/by-contact?contactPhone=" + contact
                + "&businessPhoneId=" + phoneId), 200);
        assertThat(byContact).extracting(r -> r.get("wamid").asText()).containsExactly("wamid.reply" + n);
        JsonNode other = json(api.get().uri("/api/flow-responses/by-contact?contactPhone=" + stranger
                + "&businessPhoneId=" + phoneId), 200);
        assertThat(other).hasSize(1);
        // The stranger's reply has no flowId key at all, rather than a null value.
        assertThat(other.get(0).has("flowId")).isFalse();
        assertThat(other.get(0).get("flowToken").asText()).isEqualTo("ft2-" + n);
    }

    /** POST /api/webhook with a signed interactive nfm_reply from this contact. */
    void webhook(String from, String wamid, String responseJson) throws Exception {
        // An interactive nfm_reply whose response_json is a JSON string, nested the way the
        // webhook body carries it.
        Map<String, Object> message = Map.of("from", from, "id", wamid, "timestamp", "1765500000", "type", "interactive",
                "interactive", Map.of("type", "nfm_reply", "nfm_reply",
                        Map.of("name", "flow", "body", "Sent", "response_json", responseJson)));
        // phone_number_id "82"+n is the phoneId the business phone was registered with in phone().
        Map<String, Object> value = Map.of("messaging_product", "whatsapp",
                "metadata", Map.of("display_phone_number", "519" + n, "phone_number_id", "82" + n),
                "contacts", List.of(Map.of("profile", Map.of("name", "Ana"), "wa_id", from)), "messages", List.of(message));
        // The payload is serialized once. That same string is both signed and sent, because
        // serializing again could change the bytes and break the signature.
        String payload = JSON.writeValueAsString(Map.of("object", "whatsapp_business_account",
                "entry", List.of(Map.of("id", waba, "changes", List.of(Map.of("field", "messages", "value", value))))));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The header value is "sha256=" followed by the lowercase hex HMAC-SHA256 of the UTF-8
        // body, keyed with the phone's app secret.
        String signature = "sha256=" + HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        client.post().uri("/api/webhook").contentType(MediaType.APPLICATION_JSON).header("X-Hub-Signature-256", signature)
                .bodyValue(payload).exchange().expectStatus().isOk();
    }

    /**
     * Returns a mutable HashMap so callers can put or replace fields. Every flow uses category
     * SURVEY and belongs to this test's phone.
     */
    Map<String, Object> form(String name, Map<String, Object> flowJson, boolean publish) {
        return new HashMap<>(Map.of("name", name, "categories", List.of("SURVEY"), "businessPhoneId", phoneId,
                "flowJson", flowJson, "publishOnCreate", publish));
    }

    /**
     * Asks the server for status and validation_errors. retrieve() turns a 4xx or 5xx reply into a
     * WebClientResponseException, which metaStatus relies on.
     */
    static JsonNode onMeta(String metaFlowId) {
        return WebClient.create(META).get().uri("/" + metaFlowId + "?fields=status,validation_errors")
                .header("Authorization", "Bearer tok").retrieve().bodyToMono(JsonNode.class).block();
    }

    static JsonNode metaFlowJson(String metaFlowId) {
        return WebClient.create(META).get().uri("/_stub/flows/" + metaFlowId + "/preview").retrieve().bodyToMono(JsonNode.class).block();
    }

    /**
     * Returns 200 when the lookup succeeds, otherwise the status code of the failed response.
     */
    static int metaStatus(String metaFlowId) {
        try {
            onMeta(metaFlowId);
            return 200;
        } catch (WebClientResponseException e) {
            return e.getStatusCode().value();
        }
    }

    /**
     * Searches the content array by name. The AssertionError fails the test and prints the whole
     * list when no flow matches.
     */
    static JsonNode byName(JsonNode flows, String name) {
        for (JsonNode f : flows) {
            if (name.equals(f.get("name").asText())) {
                return f;
            }
        }
        throw new AssertionError("no flow " + name + " in " + flows);
    }
}
