/*
 * Drives the webhook receiver with hand-built WhatsApp payloads and checks campaign details,
 * status history, campaign and client counters, flow responses and the raw log. Setup registers a
 * phone through the API, waits for it to be CONNECTED, adds a channel and an approved template,
 * and then sends campaigns whose details must each have a wamid before events are posted. Events
 * are signed with HMAC-SHA256 over the exact body using the phone's app secret and sent as
 * X-Hub-Signature-256. Most tests share one signed phone held in a static field; the tunnel test
 * also makes a phone with no secret. Results are read straight from the tables through sql and db.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Meta's webhook (/api/webhook) and the integration tunnel, against campaigns sent through
 * /api/campaigns/quick-send and /quick-bulk-send from a phone registered through /api/phones.
 */
class WebhookTest extends ApiTestSupport {

    /**
     * Makes names and ids unique to this JVM run; the two phones add 0 or 1 to it.
     */
    private static final String RUN = String.valueOf(System.nanoTime() % 10_000_000_000L);
    /**
     * Seed for recipient numbers; it is advanced atomically, so each nextRecipient call gets a new
     * suffix.
     */
    private static final AtomicLong RECIPIENT = new AtomicLong(System.nanoTime() % 10_000_000L);
    /**
     * Made on first use by signedPhone and reused afterwards, so the tests add campaigns to one
     * phone instead of each making its own.
     */
    private static Phone signed;

    /**
     * What the helpers need about a registered phone: the database id, the Meta phone id sent as
     * phone_number_id, the number the API takes as phoneNumber, the verify token, the app secret
     * (null for the unsigned phone), the channel for sends and the default template name.
     */
    record Phone(long id, String phoneId, String number, String verifyToken, String secret, String channel,
                 String template) { }

    // ── jobs ─────────────────────────────────────────────────────────────────────────────────

    @Test
    void verificationEchoesTheChallengeForAPhonesVerifyToken() {
        Phone p = signedPhone();
        // The phone's verify token with mode subscribe echoes the challenge as plain text; a
        // changed token gets 403, and leaving out mode and challenge gets 400.
        client.get().uri("/api/webhook?hub.mode=subscribe&hub.verify_token={t}&hub.challenge=ch-42", p.verifyToken())
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("ch-42");
        client.get().uri("/api/webhook?hub.verify_token=not-{t}&hub.challenge=ch-42", p.verifyToken())
                .exchange().expectStatus().isForbidden();
        client.get().uri("/api/webhook?hub.verify_token={t}", p.verifyToken())
                .exchange().expectStatus().isBadRequest();
    }

    @Test
    void signedStatusesMoveDetailsThroughDeliveredReadAndFailedWithCounters() {
        Phone p = signedPhone();
        // Three recipients let each detail end in a different status.
        long campaign = bulkSend(p, 3);
        List<Map<String, Object>> d = details(campaign);
        String w1 = (String) d.get(0).get("message_id");
        String w2 = (String) d.get(1).get("message_id");
        String w3 = (String) d.get(2).get("message_id");

        // One batch may carry several statuses; the failed one has an errors array whose code and
        // message end up in error_code and error_description.
        post(p, statuses(p, status(w1, "delivered"), status(w2, "delivered"),
                "{\"id\":\"" + w3 + "\",\"status\":\"failed\",\"errors\":[{\"code\":131026,"
                        + "\"title\":\"Receiver is incapable\",\"message\":\"Message undeliverable\"}]}"));
        post(p, statuses(p, status(w1, "read"), status(w2, "read")));

        d = details(campaign);
        // details() orders rows by id, so positions stay the same between the two reads.
        assertThat(d).extracting(r -> r.get("message_status")).containsExactly("READ", "READ", "FAILED");
        assertThat(d.get(0).get("delivered_at")).isNotNull();
        assertThat(d.get(2).get("error_code")).isEqualTo("131026");
        assertThat(d.get(2).get("error_description")).isEqualTo("Message undeliverable");

        // The campaign counts each step once per message: of three sent, two delivered, two read
        // and one failed.
        as("alice").get().uri("/api/campaigns/{id}?phoneNumber={n}", campaign, p.number()).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.sentCount").isEqualTo(3).jsonPath("$.deliveredCount").isEqualTo(2)
                .jsonPath("$.readCount").isEqualTo(2).jsonPath("$.failedCount").isEqualTo(1);
        // Every recipient is a new number and so its own client, whose counters reflect only this
        // one message.
        clientCounters(p, d.get(0), 1, 1, 0);
        clientCounters(p, d.get(2), 0, 0, 1);

        // History has one row per notice in arrival order, starting with the SENT written at send
        // time.
        assertThat(history(w1)).containsExactly("SENT", "DELIVERED", "READ");
        assertThat(history(w3)).containsExactly("SENT", "FAILED");
        assertThat(sql("SELECT error_code FROM t_message_status_history WHERE message_id = $1 AND status = 'FAILED'", w3))
                .isEqualTo("131026");
    }

    @Test
    void anEventWithAWrongOrMissingSignatureChangesNothing() {
        Phone p = signedPhone();
        String wamid = (String) details(bulkSend(p, 1)).get(0).get("message_id");
        String body = statuses(p, status(wamid, "delivered"));

        // A wrong signature is still answered 200 EVENT_RECEIVED but must change nothing, while a
        // request with no signature header gets 401.
        web().post().uri("/api/webhook").contentType(MediaType.APPLICATION_JSON)
                .header("X-Hub-Signature-256", sign("another-secret", body)).bodyValue(body)
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("EVENT_RECEIVED");
        web().post().uri("/api/webhook").contentType(MediaType.APPLICATION_JSON).bodyValue(body)
                .exchange().expectStatus().isUnauthorized();

        assertThat(sql("SELECT message_status FROM t_campaign_detail WHERE message_id = $1", wamid)).isEqualTo("SENT");
        assertThat(history(wamid)).containsExactly("SENT");
    }

    @Test
    void aTextReplyMarksTheMessageResponded() {
        Phone p = signedPhone();
        long campaign = quickSend(p, p.template(), nextRecipient());
        Map<String, Object> d = details(campaign).get(0);

        // The reply comes from the recipient's own number with a profile name, which becomes the
        // client's fullName.
        post(p, textReply(p, (String) d.get("recipient_phone"), "Ana", "SI, me interesa"));

        d = details(campaign).get(0);
        assertThat(d.get("responded_at")).isNotNull();
        // read_at is set even though no read status was posted, so a reply also marks the message
        // as read.
        assertThat(d.get("read_at")).isNotNull();
        assertThat(d.get("response_message")).isEqualTo("SI, me interesa");
        as("alice").get().uri("/api/campaigns/{id}?phoneNumber={n}", campaign, p.number()).exchange()
                .expectBody().jsonPath("$.respondedCount").isEqualTo(1);
        as("alice").get().uri("/api/clients/{id}?phoneNumber={n}", d.get("client_id"), p.number()).exchange()
                .expectBody().jsonPath("$.responseCount").isEqualTo(1).jsonPath("$.fullName").isEqualTo("Ana");
    }

    @Test
    void aFlowReplyIsStoredAndListedInFlowResponses() {
        Phone p = signedPhone();
        // The flow is created and published with one terminal screen whose TextInput named color
        // is the field the reply later fills.
        Map<String, Object> flow = as("alice").post().uri("/api/flows").bodyValue(Map.of(
                        "name", "wh-flow-" + RUN, "categories", List.of("SURVEY"), "businessPhoneId", p.id(),
                        "publishOnCreate", true, "flowJson", Map.of("version", "6.0", "screens", List.of(Map.of(
                                "id", "WELCOME", "title", "Hola", "terminal", true, "layout", Map.of(
                                        "type", "SingleColumnLayout", "children", List.of(
                                                Map.of("type", "TextInput", "name", "color", "label", "Color"), Map.of(
                                                "type", "Footer", "label", "Enviar",
                                                "on-click-action", Map.of("name", "complete", "payload", Map.of())))))))))
                .exchange().expectStatus().isCreated().expectBody(MAP).returnResult().getResponseBody();
        String template = "wh_flow_" + RUN;
        // A FLOW button that opens that screen, using the metaFlowId returned at creation, ties
        // the template to the flow.
        createTemplate(p, template, Map.of("type", "FLOW", "text", "Abrir", "navigateScreen", "WELCOME",
                "metaFlowId", flow.get("metaFlowId")));
        String to = nextRecipient();
        long detail = ((Number) details(quickSend(p, template, to)).get(0).get("id")).longValue();
        String wamid = "wamid.FLOWREPLY" + RUN;

        // An nfm_reply whose response_json is itself a JSON string, escaped twice here, carrying
        // the flow token and the color value; it comes from the number the template was sent to.
        post(p, message(p, to, "Ana", "{\"from\":\"" + to + "\",\"id\":\"" + wamid + "\",\"type\":\"interactive\","
                + "\"interactive\":{\"type\":\"nfm_reply\",\"nfm_reply\":{\"name\":\"flow\",\"body\":\"Sent\","
                + "\"response_json\":\"{\\\"flow_token\\\":\\\"tok-" + RUN + "\\\",\\\"color\\\":\\\"azul\\\"}\"}}}"));

        as("alice").get().uri("/api/flow-responses?flowId={f}", flow.get("id")).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.pagination.total_count").isEqualTo(1)
                .jsonPath("$.content[0].wamid").isEqualTo(wamid)
                .jsonPath("$.content[0].flowToken").isEqualTo("tok-" + RUN)
                .jsonPath("$.content[0].responseJson.color").isEqualTo("azul")
                .jsonPath("$.content[0].contactPhone").isEqualTo(to)
                .jsonPath("$.content[0].campaignDetailId").isEqualTo((int) detail);
        assertThat(sql("SELECT responded_at FROM t_campaign_detail WHERE id = $1", detail)).isNotNull();
    }

    @Test
    void anEventForAnUnknownPhoneIsSkipped() {
        Phone p = signedPhone();
        String wamid = (String) details(bulkSend(p, 1)).get(0).get("message_id");
        // No phone has this phone_number_id, but the wamid belongs to a real detail and the body
        // is signed with p's secret, so only the unknown id can explain the event being skipped.
        String unknownPhoneId = "5" + RUN + "9";
        String body = "{\"entry\":[{\"changes\":[{\"value\":{\"metadata\":{\"phone_number_id\":\"" + unknownPhoneId
                + "\"},\"statuses\":[" + status(wamid, "read") + "]}}]}]}";

        post(p, body);

        assertThat(sql("SELECT message_status FROM t_campaign_detail WHERE message_id = $1", wamid)).isEqualTo("SENT");
        assertThat(history(wamid)).containsExactly("SENT");
        // The skipped payload is still stored in the raw log with source META-WEBHOOK.
        assertThat(sql("SELECT source FROM t_meta_raw_log WHERE request_payload::text LIKE $1", "%" + unknownPhoneId + "%"))
                .isEqualTo("META-WEBHOOK");
    }

    @Test
    void theTunnelPassesEventsWithoutASignature() {
        // A phone made without appSecret; its tag ends in 0, and the signed phone's ends in 1.
        Phone open = setUpPhone(null);
        String wamid = (String) details(bulkSend(open, 1)).get(0).get("message_id");
        // No signature header is sent; the tunnel answers TUNNEL_EVENT_PROCESSED and the delivery
        // is applied.
        web().post().uri("/api/integration/webhook/tunnel").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(statuses(open, status(wamid, "delivered")))
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("TUNNEL_EVENT_PROCESSED");
        assertThat(sql("SELECT message_status FROM t_campaign_detail WHERE message_id = $1", wamid)).isEqualTo("DELIVERED");

        // A phone with an app secret needs the signature, which the tunnel never has.
        Phone p = signedPhone();
        String guarded = (String) details(bulkSend(p, 1)).get(0).get("message_id");
        // The tunnel still answers 200 for the signed phone, but the detail must stay SENT.
        web().post().uri("/api/integration/webhook/tunnel").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(statuses(p, status(guarded, "delivered"))).exchange().expectStatus().isOk();
        assertThat(sql("SELECT message_status FROM t_campaign_detail WHERE message_id = $1", guarded)).isEqualTo("SENT");
    }

    // ── rules the jobs rest on ───────────────────────────────────────────────────────────────

    @Test
    void eachStepIsCountedOnceWhateverOrderTheStatusesArrive() {
        Phone p = signedPhone();
        long campaign = bulkSend(p, 2);
        List<Map<String, Object>> d = details(campaign);
        String a = (String) d.get(0).get("message_id");
        String b = (String) d.get(1).get("message_id");

        post(p, statuses(p, status(a, "delivered")));
        post(p, statuses(p, status(a, "delivered")));   // repeated delivery notice
        post(p, statuses(p, status(b, "read")));        // read with no delivery first counts both
        post(p, statuses(p, status(b, "delivered")));   // a late delivery after read
        // A late delivery after READ must not move the detail back, though the history still
        // records the notice.
        assertThat(sql("SELECT message_status FROM t_campaign_detail WHERE message_id = $1", b)).isEqualTo("READ");
        post(p, statuses(p, status(b, "read")));

        as("alice").get().uri("/api/campaigns/{id}?phoneNumber={n}", campaign, p.number()).exchange()
                .expectBody().jsonPath("$.deliveredCount").isEqualTo(2).jsonPath("$.readCount").isEqualTo(1);
        clientCounters(p, d.get(0), 1, 0, 0);
        clientCounters(p, d.get(1), 1, 1, 0);
        // message_analytics holds the same per-status totals as JSON; the expected text has a
        // space after each colon, as jsonb prints it.
        assertThat(sql("SELECT message_analytics::text FROM t_campaign WHERE id = $1", campaign).toString())
                .contains("\"DELIVERED\": 2", "\"READ\": 1");
        // The detail keeps the last status sent, and the history keeps every notice.
        assertThat(sql("SELECT message_status FROM t_campaign_detail WHERE message_id = $1", b)).isEqualTo("READ");
        assertThat(history(b)).containsExactly("SENT", "READ", "DELIVERED", "READ");
    }

    @Test
    void repliesAreCountedOnceAndOnlyMatchingTextIsStored() {
        Phone p = signedPhone();
        String to = nextRecipient();
        long campaign = quickSend(p, p.template(), to);

        post(p, textReply(p, to, null, "no gracias"));   // first reply: stamped, text fails the condition "SI"
        Map<String, Object> d = details(campaign).get(0);
        assertThat(d.get("responded_at")).isNotNull();
        // response_message stays null because the template's response condition SI does not occur
        // in no gracias.
        assertThat(d.get("response_message")).isNull();

        post(p, textReply(p, to, null, "bueno, si"));    // later matching reply: text kept, no second count
        d = details(campaign).get(0);
        // bueno, si matches SI regardless of case, so the text is stored even though responded_at
        // was already set.
        assertThat(d.get("response_message")).isEqualTo("bueno, si");
        as("alice").get().uri("/api/campaigns/{id}?phoneNumber={n}", campaign, p.number()).exchange()
                .expectBody().jsonPath("$.respondedCount").isEqualTo(1);
        // Neither reply had a profile name, so the client's fullName is the phone number itself.
        as("alice").get().uri("/api/clients/{id}?phoneNumber={n}", d.get("client_id"), p.number()).exchange()
                .expectBody().jsonPath("$.responseCount").isEqualTo(1).jsonPath("$.fullName").isEqualTo(to);

        // A reply from a number no campaign wrote to makes a client and marks nothing.
        String stranger = nextRecipient();
        post(p, textReply(p, stranger, "Luis", "hola"));
        // The stranger becomes a client of this phone, named from the profile, with no campaign
        // details joined to it.
        assertThat(sql("SELECT full_name FROM t_client WHERE business_phone_id = $1 AND primary_phone = $2",
                p.id(), stranger)).isEqualTo("Luis");
        assertThat(sql("SELECT COUNT(*) FROM t_campaign_detail cd JOIN t_client c ON c.id = cd.client_id "
                + "WHERE c.primary_phone = $1 AND c.business_phone_id = $2", stranger, p.id())).isEqualTo(0L);
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────

    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() { };

    /**
     * The plain client given a 30-second answer window for webhook and setup calls.
     */
    private WebTestClient web() {
        return client.mutate().responseTimeout(Duration.ofSeconds(30)).build();
    }

    @Override
    protected WebTestClient as(String username, String... roles) {
        // Every authenticated call in this class, including those in the shared helpers, gets the
        // same 30-second window.
        return super.as(username, roles).mutate().responseTimeout(Duration.ofSeconds(30)).build();
    }

    /**
     * Creates the signed phone on the first call and returns that same phone on every later call.
     */
    private synchronized Phone signedPhone() {
        if (signed == null) {
            signed = setUpPhone("secret-" + RUN);
        }
        return signed;
    }

    /** A department, a phone of a WABA of its own on the Meta stand-in, a channel and an approved template. */
    private Phone setUpPhone(String secret) {
        // The tag ends in 1 for a phone with a secret and 0 for one without, so both phones of a
        // run get distinct names and ids; the WABA id is 7 plus the tag, and the Meta phone id
        // adds a trailing 1.
        String tag = RUN + (secret == null ? "0" : "1");
        String waba = "7" + tag;
        Map<String, Object> dept = as("alice").post().uri("/api/departments").bodyValue(Map.of("name", "wh-dept-" + tag))
                .exchange().expectStatus().isCreated().expectBody(MAP).returnResult().getResponseBody();
        // A mutable copy, since Map.of takes no further entries and appSecret is added only when
        // one is given.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("name", "wh-phone-" + tag, "departmentId", dept.get("id"),
                "wabaId", waba, "phoneId", waba + "1", "apiToken", "token-" + tag, "verifyToken", "vt-" + tag));
        if (secret != null) {
            body.put("appSecret", secret);
        }
        long id = ((Number) as("alice").post().uri("/api/phones").bodyValue(body).exchange().expectStatus().isCreated()
                .expectBody(MAP).returnResult().getResponseBody().get("id")).longValue();
        Map<String, Object> phone = null;
        // Polls up to 60 times, 500 ms apart (about 30 seconds), until GET reports CONNECTED; the
        // phoneNumber read here is the value later passed as the phoneNumber query parameter.
        for (int i = 0; i < 60 && (phone == null || !"CONNECTED".equals(phone.get("status"))); i++) {
            pause(500);
            phone = as("alice").get().uri("/api/phones/{id}", id).exchange().expectBody(MAP).returnResult().getResponseBody();
        }
        // The loop runs at least once, so phone is never null here; the assertion reports the last
        // status seen.
        assertThat(phone.get("status")).isEqualTo("CONNECTED");
        String channel = "wh-ch-" + tag;
        as("alice").post().uri("/api/channels").bodyValue(Map.of("channel", channel, "value", channel, "businessPhoneId", id))
                .exchange().expectStatus().isCreated();
        Phone p = new Phone(id, waba + "1", (String) phone.get("phoneNumber"), "vt-" + tag, secret, channel, "wh_tpl_" + tag);
        createTemplate(p, p.template(), null);
        return p;
    }

    /**
     * Every template made here is MARKETING with a body asking for SI and a required, stored
     * response whose condition is SI, the defaults the reply tests check. A button, when given, is
     * the template's only button.
     */
    private void createTemplate(Phone p, String name, Map<String, Object> button) {
        Map<String, Object> body = new java.util.HashMap<>(Map.of("name", name, "category", "MARKETING", "language", "es",
                "bodyText", "Hola, responde SI", "requiresResponseDefault", true, "storeResponseDefault", true,
                "responseConditionDefault", "SI"));
        if (button != null) {
            body.put("buttons", List.of(button));
        }
        as("alice").post().uri("/api/templates?phoneNumber={n}", p.number()).bodyValue(body).exchange()
                .expectStatus().isCreated();
        // Syncs and rereads the catalog up to 20 times, 300 ms apart, stopping once the row for
        // this name and phone reads APPROVED.
        for (int i = 0; i < 20 && !"APPROVED".equals(sql(
                "SELECT status FROM t_template_catalog WHERE name = $1 AND business_phone_id = $2", name, p.id())); i++) {
            as("alice").post().uri("/api/templates/sync/{id}", p.id()).exchange().expectStatus().is2xxSuccessful();
            pause(300);
        }
    }

    /**
     * Sends one template to one number written with a leading +, expects 201 and returns the
     * campaign id.
     */
    private long quickSend(Phone p, String template, String to) {
        return ((Number) as("alice").post().uri("/api/campaigns/quick-send")
                .bodyValue(Map.of("phone", "+" + to, "templateName", template, "canal", p.channel()))
                .exchange().expectStatus().isCreated().expectBody(MAP).returnResult().getResponseBody().get("id")).longValue();
    }

    /** A bulk send; waits until every detail has its wamid. */
    private long bulkSend(Phone p, int count) {
        List<Map<String, String>> recipients = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            recipients.add(Map.of("phone", "+" + nextRecipient()));
        }
        // The bulk route answers 202, and the loop below waits for the wamids before the id is
        // returned.
        long id = ((Number) as("alice").post().uri("/api/campaigns/quick-bulk-send")
                .bodyValue(Map.of("templateName", p.template(), "canal", p.channel(), "recipients", recipients))
                .exchange().expectStatus().isAccepted().expectBody(MAP).returnResult().getResponseBody().get("id")).longValue();
        // Rechecks every 500 ms, up to 60 times, until the number of details with a message_id
        // reaches count.
        for (int i = 0; i < 60 && ((Number) sql("SELECT COUNT(*) FROM t_campaign_detail WHERE campaign_id = $1 "
                + "AND message_id IS NOT NULL", id)).intValue() < count; i++) {
            pause(500);
        }
        assertThat(details(id)).hasSize(count).allSatisfy(d -> assertThat(d.get("message_id")).isNotNull());
        return id;
    }

    /** A new Ecuadorian mobile number, none ending as the Meta stand-in's refused ones (0000, 1048, 1056). */
    private static String nextRecipient() {
        String n;
        do {
            // The counter modulo 10^7, zero-padded to seven digits after 59399; a counter of
            // 1234567 gives 593991234567. Numbers ending in 0000, 1048 or 1056 are skipped and the
            // counter moves on.
            n = "59399" + String.format("%07d", RECIPIENT.incrementAndGet() % 10_000_000L);
        } while (n.endsWith("0000") || n.endsWith("1048") || n.endsWith("1056"));
        return n;
    }

    private void post(Phone p, String body) {
        // Signs with the phone's secret, or with the literal key none when it has no secret, and
        // expects the event to be answered EVENT_RECEIVED.
        web().post().uri("/api/webhook").contentType(MediaType.APPLICATION_JSON)
                .header("X-Hub-Signature-256", sign(p.secret() == null ? "none" : p.secret(), body)).bodyValue(body)
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("EVENT_RECEIVED");
    }

    /**
     * Returns sha256= followed by the lowercase hex of the HMAC-SHA256 of the UTF-8 body under the
     * UTF-8 secret; checked exceptions from the JCA calls are rethrown unchecked.
     */
    private static String sign(String secret, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return "sha256=" + HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Phone p, String parts) {
        // Wraps the given fields in the entry, changes and value envelope of a messages event,
        // with the phone's Meta id as both the entry id and phone_number_id and its number as
        // display_phone_number.
        return "{\"object\":\"whatsapp_business_account\",\"entry\":[{\"id\":\"" + p.phoneId() + "\",\"changes\":[{"
                + "\"field\":\"messages\",\"value\":{\"messaging_product\":\"whatsapp\",\"metadata\":{"
                + "\"display_phone_number\":\"" + p.number() + "\",\"phone_number_id\":\"" + p.phoneId() + "\"}," + parts + "}}]}]}";
    }

    private static String statuses(Phone p, String... statuses) {
        return value(p, "\"statuses\":[" + String.join(",", statuses) + "]");
    }

    private static String status(String wamid, String status) {
        // A fixed timestamp; the tests check history order by id, never by time.
        return "{\"id\":\"" + wamid + "\",\"status\":\"" + status + "\",\"timestamp\":\"1700000000\"}";
    }

    private static String message(Phone p, String from, String nick, String message) {
        // Without a nick the contacts array is left out entirely, so the sender has no profile
        // name.
        String contacts = nick == null ? "" : "\"contacts\":[{\"profile\":{\"name\":\"" + nick + "\"},\"wa_id\":\"" + from + "\"}],";
        return value(p, contacts + "\"messages\":[" + message + "]");
    }

    private static String textReply(Phone p, String from, String nick, String text) {
        // nanoTime gives each inbound message its own id, and the text is placed into the JSON
        // without escaping.
        return message(p, from, nick, "{\"from\":\"" + from + "\",\"id\":\"wamid.IN" + System.nanoTime()
                + "\",\"timestamp\":\"1700000001\",\"type\":\"text\",\"text\":{\"body\":\"" + text + "\"}}");
    }

    private List<Map<String, Object>> details(long campaign) {
        // Every column of the campaign's detail rows as column-name maps, ordered by id.
        return db.sql("SELECT * FROM t_campaign_detail WHERE campaign_id = $1 ORDER BY id").bind(0, campaign)
                .fetch().all().collectList().block();
    }

    private List<Object> history(String wamid) {
        return db.sql("SELECT status FROM t_message_status_history WHERE message_id = $1 ORDER BY id").bind(0, wamid)
                .map(r -> r.get(0)).all().collectList().block();
    }

    /**
     * Each client used here was sent exactly one message, so messagesSent is always expected to be
     * 1.
     */
    private void clientCounters(Phone p, Map<String, Object> detail, int delivered, int read, int failed) {
        as("alice").get().uri("/api/clients/{id}?phoneNumber={n}", detail.get("client_id"), p.number()).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.messagesSent").isEqualTo(1).jsonPath("$.messagesDelivered").isEqualTo(delivered)
                .jsonPath("$.messagesRead").isEqualTo(read).jsonPath("$.messagesFailed").isEqualTo(failed);
    }

    /**
     * Restores the interrupt flag instead of throwing, so the polling loops that call it simply
     * carry on.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
