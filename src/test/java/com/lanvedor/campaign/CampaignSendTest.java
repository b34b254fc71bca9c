/*
 * Drives the campaign HTTP routes end to end and checks each outcome from three sides: the JSON
 * the routes answer, rows read straight from the database through sql, and the traffic that the
 * stub server at META recorded. setUp runs once for the shared instance (PER_CLASS lifecycle) and
 * fills the phone, channel and template fields that every test reads afterwards. The run suffix n
 * is woven into user names, channel, template and recipient numbers, so runs that share a database
 * or stub do not see each other's rows, and each test uses its own two-digit recipient ending.
 * Routes that finish in the background are polled with await instead of being read once.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Campaign sends through the routes: quick, bulk, programmed and recurrent sends, campaign reads and
 * life cycle, clients, and the scheduler, against the Meta stand-in. A business phone (a made-up WABA of
 * the stand-in), a channel and an approved template are set up once through the routes, plus a second
 * phone for the ownership checks and a marketing webhook row pointing at the stand-in's receiver.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CampaignSendTest extends ApiTestSupport {

    /**
     * Per-run suffix in 0..999,999,999 taken from the nano clock; for example, a clock reading of
     * 5,123,456,789 gives n = 123,456,789.
     */
    private final long n = System.nanoTime() % 1_000_000_000L;
    /**
     * Last five digits of n, zero padded, so recipient numbers keep a fixed length. With n =
     * 123,456,789 this gives "56789", and "099" + u5 + "01" is the local number 0995678901. The
     * assertions expect it back as 593995678901, with the leading 0 replaced by 593. With n = 42
     * it gives "00042".
     */
    private final String u5 = String.format("%05d", n % 100_000);
    /**
     * Sets up the phone, channel and template and is reused by most tests; tests that count agent
     * quota log in as their own user so those counters start from zero.
     */
    private final String admin = "camp-admin-" + n;
    /**
     * Used only to check that a campaign's run lock is released once its run ends.
     */
    @Autowired
    private RedissonClient redisson;
    /**
     * Id of the main business phone; some tests overwrite its daily counters in SQL and put them
     * back in finally blocks.
     */
    private long phoneId;
    /**
     * Number of the main phone as the API reports it; passed as phoneNumber to scope every
     * campaign, client and agent read.
     */
    private String phone;
    /**
     * Second phone of the same department; reads and deletes of the main phone's campaigns and
     * clients scoped to this number must answer 403.
     */
    private String otherPhone;
    /**
     * Channel value bound to the main phone; every send names it as canal.
     */
    private String canal;
    /**
     * Marketing template with one body variable {{1}}, created and synced in setUp and used by
     * every send.
     */
    private String template;

    @BeforeAll
    void setUp() {
        WebTestClient a = user(admin);
        // One department owns both phones.
        long dept = post(a, "/api/departments", Map.of("name", "camp-dept-" + n)).path("id").asLong();
        // The WABA ids "7" + n and "7" + (n + 1) keep the two phones apart; registerPhone returns
        // only once each one is CONNECTED with a daily limit.
        phoneId = registerPhone(a, dept, "7" + n);
        phone = get(a, "/api/phones/" + phoneId).path("phoneNumber").asText();
        otherPhone = get(a, "/api/phones/" + registerPhone(a, dept, "7" + (n + 1))).path("phoneNumber").asText();
        canal = "camp-canal-" + n;
        // Binds the canal value to the main phone, so sends that name canal go out through
        // phoneId.
        post(a, "/api/channels", Map.of("channel", "camp-" + n, "value", canal, "businessPhoneId", phoneId));
        template = "camp_tpl_" + n;
        // Template is created under the main phone with an example for its one variable.
        post(a, "/api/templates?phoneNumber=" + phone, Map.of("name", template, "category", "MARKETING",
                "language", "es", "bodyText", "Hola {{1}}, tenemos una oferta", "variableExamples", Map.of("1", "Ana")));
        // The template is only expected in the campaign template list after this sync answers 204,
        // which the listing below checks.
        a.post().uri("/api/templates/sync/" + phoneId).exchange().expectStatus().isNoContent();
        JsonNode listed = get(a, "/api/campaigns/templates?phoneNumber=" + phone).path("content");
        assertThat(listed.findValuesAsText("name")).contains(template);
        // Webhook row written straight into the table, pointing at the stub's receiver, with a
        // per-run key; the quick-send test waits for the post it receives.
        db.sql("INSERT INTO t_webhook_whatsapp (business_phone_id, status, webhook_url, api_key) VALUES ($1, 'ACTIVE', $2, $3)")
                .bind(0, phoneId).bind(1, META + "/_stub/webhook-receiver").bind(2, "key-" + n).then().block();
    }

    @Test
    void quickSendToOneNumberReachesMetaAndTheMarketingWebhook() {
        // Recipient given in local form with a leading 0; the answer must report it in the 593
        // form.
        JsonNode c = post(user(admin), "/api/campaigns/quick-send", Map.of("phone", "099" + u5 + "01",
                "templateName", template, "canal", canal, "variables", Map.of("1", "Ana")));
        assertThat(c.path("status").asText()).isEqualTo("SENT");
        assertThat(c.path("recipientStatuses").get(0).path("phone").asText()).isEqualTo("59399" + u5 + "01");

        // First message the stub accepted for this recipient; its wamid must equal the message_id
        // stored on the campaign's detail row.
        JsonNode sent = stubMessagesTo("59399" + u5 + "01").get(0);
        assertThat(sent.path("template").asText()).isEqualTo(template);
        assertThat(sql("SELECT message_id FROM t_campaign_detail WHERE campaign_id = $1", c.path("id").asLong()))
                .isEqualTo(sent.path("wamid").asText());
        String wamid = sent.path("wamid").asText();
        // The webhook post arrives asynchronously, so the receiver is polled until a post carries
        // this wamid; find unwraps the recorded request to its json body.
        JsonNode hook = await(() -> stub("/_stub/received"), list -> has(list, "messageId", wamid));
        JsonNode post = find(hook, "messageId", wamid);
        assertThat(post.path("campaignId").asText()).isEqualTo(c.path("id").asText());
        assertThat(post.path("templateName").asText()).isEqualTo(template);
        assertThat(post.path("canal").asText()).isEqualTo(canal);
    }

    @Test
    void bulkSendToThreeWithOneRefusedIsReadBackWithClientsAndAgentCounters() {
        // Own user, so its agent counters start at zero and afterwards equal exactly this
        // campaign's three recipients.
        String user = "camp-bulk-" + n;
        WebTestClient a = user(user);
        // Recipient the stub refuses, built from the last three digits of u5 to keep ten digits.
        // With u5 = "56789" it is 0997890000, reported as 593997890000.
        String refused = "099" + u5.substring(2) + "0000";
        // Bulk send answers 202 and sends in the background, so the id is read from the accepted
        // answer.
        JsonNode c = a.post().uri("/api/campaigns/quick-bulk-send").bodyValue(Map.of("templateName", template,
                        "canal", canal, "recipients", List.of(recipient("099" + u5 + "11", "A"),
                                recipient("099" + u5 + "12", "B"), recipient(refused, "C"))))
                .exchange().expectStatus().isAccepted().expectBody(JsonNode.class).returnResult().getResponseBody();
        long id = c.path("id").asLong();

        // Two sends succeed and one fails, so the campaign settles on PARTIALLY_SENT; polling
        // stops there.
        JsonNode done = await(() -> get(a, "/api/campaigns/" + id + "?phoneNumber=" + phone),
                x -> x.path("status").asText().equals("PARTIALLY_SENT"));
        assertThat(done.path("sentCount").asInt()).isEqualTo(2);
        assertThat(done.path("failedCount").asInt()).isEqualTo(1);
        assertThat(done.path("messageTemplate").path("name").asText()).isEqualTo(template);
        // the run lock of the campaign is given back when the run ends
        await(() -> !redisson.getLock("campaign:lock:campaign:execute:" + id).isLocked());

        // The details list all three recipients, the refused one included.
        JsonNode details = get(a, "/api/campaigns/" + id + "/details?phoneNumber=" + phone);
        assertThat(details.path("pagination").path("total_count").asInt()).isEqualTo(3);
        JsonNode failed = find(details.path("content"), "recipientPhone", "593" + refused.substring(1));
        assertThat(failed.path("messageStatus").asText()).isEqualTo("FAILED");
        // The error code and text on the detail row are the ones the stub's refusal carried.
        assertThat(failed.path("errorCode").asText()).isEqualTo("131026");
        assertThat(failed.path("errorDescription").asText()).contains("undeliverable");
        assertThat(find(details.path("content"), "recipientPhone", "59399" + u5 + "11").path("messageStatus").asText())
                .isEqualTo("SENT");
        // The details route carries no message id; the ids Meta answered are kept on the detail rows.
        assertThat(sql("SELECT message_id FROM t_campaign_detail WHERE campaign_id = $1 AND recipient_phone = $2",
                id, "59399" + u5 + "12")).isEqualTo(stubMessagesTo("59399" + u5 + "12").get(0).path("wamid").asText());
        // The refused number has no accepted message at the stub.
        assertThat(stubMessagesTo("593" + refused.substring(1))).isEmpty();

        // Each recipient became a client of the phone, with its own counters: the refused one has
        // one failure and no sends.
        JsonNode clients = get(a, "/api/clients?phoneNumber=" + phone);
        JsonNode refusedClient = find(clients, "primaryPhone", "593" + refused.substring(1));
        assertThat(refusedClient.path("messagesFailed").asLong()).isEqualTo(1);
        assertThat(refusedClient.path("messagesSent").asLong()).isZero();
        JsonNode okClient = find(clients, "primaryPhone", "59399" + u5 + "11");
        assertThat(get(a, "/api/clients/" + okClient.path("id").asInt() + "?phoneNumber=" + phone)
                .path("messagesSent").asLong()).isEqualTo(1);

        // Bulk usage counts all three recipients, the failed one included, and individual usage
        // stays 0 because this user made no quick send.
        JsonNode limits = get(a, "/api/agents/me/limits?phoneNumber=" + phone);
        assertThat(limits.path("instant").path("bulk").path("used").asInt()).isEqualTo(3);
        assertThat(limits.path("instant").path("individual").path("used").asInt()).isZero();
        // The campaign's agentId leads to this user's agent row, whose daily bulk counter matches
        // the limits route.
        JsonNode agent = get(a, "/api/agents/" + done.path("agentId").asLong() + "?phoneNumber=" + phone);
        assertThat(agent.path("preferredUsername").asText()).isEqualTo(user);
        assertThat(agent.path("currentDailyBulk").asInt()).isEqualTo(3);
    }

    @Test
    void programmedIndividualSendForTheNextMinuteIsSentByTheScheduler() {
        String to = "59399" + u5 + "21";
        WebTestClient a = user(admin);
        // Start is five seconds ahead, with nanoseconds dropped. The campaign answers SCHEDULED as
        // a SIMPLE schedule, and nothing has reached the stub yet.
        JsonNode c = post(a, "/api/campaigns/quick-programer-individual-send", Map.of("phone", to,
                "templateName", template, "canal", canal, "variables", Map.of("1", "Eva"),
                "startDate", LocalDateTime.now().plusSeconds(5).withNano(0).toString()));
        assertThat(c.path("status").asText()).isEqualTo("SCHEDULED");
        assertThat(c.path("schedule").path("tipoProgramacion").asText()).isEqualTo("SIMPLE");
        assertThat(stubMessagesTo(to)).isEmpty();

        long id = c.path("id").asLong();
        // Sending is left to the scheduler, so the poll gets 150 s instead of the default 30 s.
        JsonNode sent = await(() -> get(a, "/api/campaigns/" + id + "?phoneNumber=" + phone),
                x -> x.path("status").asText().equals("SENT"), Duration.ofSeconds(150));
        assertThat(sent.path("sentCount").asInt()).isEqualTo(1);
        assertThat(stubMessagesTo(to)).hasSize(1);
        // After its single run the schedule row is COMPLETED.
        assertThat(sql("SELECT status FROM t_campaign_schedule WHERE campaign_id = $1", id)).isEqualTo("COMPLETED");
    }

    @Test
    void recurrentCampaignIsPausedResumedAndCancelled() {
        WebTestClient a = user(admin);
        // DAILY series starting tomorrow, so nothing is sent while the test runs.
        long id = scheduleRecurrentBulk(a, "DAILY", null);
        String q = "?phoneNumber=" + phone;

        // Pause moves both the campaign and its schedule row to PAUSED; a second pause of the
        // paused campaign answers 404.
        JsonNode paused = put(a, "/api/campaigns/" + id + "/pause" + q);
        assertThat(paused.path("status").asText()).isEqualTo("PAUSED");
        assertThat(sql("SELECT status FROM t_campaign_schedule WHERE campaign_id = $1", id)).isEqualTo("PAUSED");
        a.put().uri("/api/campaigns/" + id + "/pause" + q).exchange().expectStatus().isNotFound();

        // Resume brings back SCHEDULED with the DAILY recurrence kept; a second resume answers
        // 404.
        JsonNode resumed = put(a, "/api/campaigns/" + id + "/resume" + q);
        assertThat(resumed.path("status").asText()).isEqualTo("SCHEDULED");
        assertThat(resumed.path("schedule").path("recurrenciaType").asText()).isEqualTo("DAILY");
        a.put().uri("/api/campaigns/" + id + "/resume" + q).exchange().expectStatus().isNotFound();

        // Cancel answers 204 and marks both the campaign and its schedule CANCELLED.
        a.put().uri("/api/campaigns/" + id + "/cancel" + q).exchange().expectStatus().isNoContent();
        assertThat(get(a, "/api/campaigns/" + id + q).path("status").asText()).isEqualTo("CANCELLED");
        assertThat(sql("SELECT status FROM t_campaign_schedule WHERE campaign_id = $1", id)).isEqualTo("CANCELLED");
        // The series read is refused when scoped to the other phone.
        a.get().uri("/api/campaigns/series/" + id + "?phoneNumber=" + otherPhone).exchange().expectStatus().isForbidden();
        // This series never ran, so it holds one entry, the cancelled campaign itself.
        JsonNode series = get(a, "/api/campaigns/series/" + id + q);
        assertThat(series).hasSize(1);
        assertThat(series.get(0).path("status").asText()).isEqualTo("CANCELLED");
    }

    @Test
    void aSeriesPausedAndCancelledOnItsDayGivesItsQuotaBackOnce() {
        // First run one hour ahead, with nanoseconds dropped.
        LocalDateTime start = LocalDateTime.now().plusHours(1).withNano(0);
        // Skipped when now + 1 h falls on the next day, for example a run started at 23:30,
        // because the counter checked is the one for the first run's day.
        assumeTrue(start.toLocalDate().equals(LocalDate.now()), "the first run must fall today");
        String user = "camp-quota-" + n;
        WebTestClient a = user(user);
        Map<String, Object> body = Map.of("templateName", template, "canal", canal, "recipients",
                List.of(recipient("099" + u5 + "61", "R"), recipient("099" + u5 + "62", "S")), "recurrenceType", "DAILY",
                "startDate", start.toString(), "endDate", start.plusDays(5).toString());
        // The same body is posted twice; each series reserves its two recipients, so the agent's
        // programmed bulk counter reaches 4. Only the second id is kept.
        post(a, "/api/campaigns/quick-programer-bulk-send", body);
        long id = post(a, "/api/campaigns/quick-programer-bulk-send", body).path("id").asLong();
        String reserved = "SELECT current_daily_programmed_bulk FROM t_agent WHERE preferred_username = $1";
        assertThat(sql(reserved, user)).isEqualTo(4);

        // Pausing and then cancelling the second series lowers the counter by its 2 once, to 2 and
        // not to 0.
        put(a, "/api/campaigns/" + id + "/pause?phoneNumber=" + phone);
        a.put().uri("/api/campaigns/" + id + "/cancel?phoneNumber=" + phone).exchange().expectStatus().isNoContent();
        assertThat(sql(reserved, user)).isEqualTo(2);
    }

    @Test
    void anEditedRecurrentSeriesKeepsItsNextRunAndIsPausedAndResumed() {
        WebTestClient a = user(admin);
        long id = scheduleRecurrentBulk(a, "DAILY", null);
        String q = "?phoneNumber=" + phone;
        // Next run time before the edit.
        Object next = sql("SELECT scheduled_at FROM t_campaign_schedule WHERE campaign_id = $1", id);
        // Changing only the end date must leave the stored next run unchanged.
        a.put().uri("/api/campaigns/" + id + "/programmed-bulk-recurrent" + q)
                .bodyValue(Map.of("endDate", LocalDateTime.now().plusDays(20).withNano(0).toString()))
                .exchange().expectStatus().isOk();
        assertThat(sql("SELECT scheduled_at FROM t_campaign_schedule WHERE campaign_id = $1", id)).isEqualTo(next);

        // a series that has not begun runs next at its new start date
        LocalDateTime start = LocalDateTime.now().plusDays(2).withNano(0).withSecond(0);
        // Moves the start of a series that has not begun two days ahead, on a whole minute.
        a.put().uri("/api/campaigns/" + id + "/programmed-bulk-recurrent" + q)
                .bodyValue(Map.of("startDate", start.toString())).exchange().expectStatus().isOk();
        put(a, "/api/campaigns/" + id + "/pause" + q);
        // LocalDateTime.toString drops zero seconds, for example "…T10:15", so startsWith also
        // accepts an answer of "…T10:15:00".
        assertThat(put(a, "/api/campaigns/" + id + "/resume" + q).path("schedule").path("ejecutarEn").asText())
                .startsWith(start.toString());
        // Cancelled so the series leaves no pending run behind.
        a.put().uri("/api/campaigns/" + id + "/cancel" + q).exchange().expectStatus().isNoContent();
    }

    @Test
    void anEditOfACampaignThatHasStartedIsRefused() {
        WebTestClient a = user(admin);
        // Quick send runs at once, so the campaign has already been executed when the edit comes.
        long id = post(a, "/api/campaigns/quick-send", Map.of("phone", "099" + u5 + "31", "templateName", template,
                "canal", canal, "variables", Map.of("1", "Leo"))).path("id").asLong();
        // Editing an executed campaign answers 409 with this message.
        a.put().uri("/api/campaigns/" + id + "/programmed-individual?phoneNumber=" + phone)
                .bodyValue(Map.of("variables", Map.of("1", "Otro"))).exchange()
                .expectStatus().isEqualTo(409)
                .expectBody().jsonPath("$.message").isEqualTo("La campaña ya fue ejecutada y no puede editarse");
    }

    @Test
    void aSendWithNoRecipientsIsRefused() {
        WebTestClient a = user(admin);
        // Empty recipients fail validation with a per-field message.
        a.post().uri("/api/campaigns/quick-bulk-send")
                .bodyValue(Map.of("templateName", template, "canal", canal, "recipients", List.of()))
                .exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.code").isEqualTo("VALIDATION_ERROR")
                .jsonPath("$.detail.fields.recipients").isEqualTo("Recipients list cannot be empty");
        // The programmed bulk route refuses an empty list too.
        a.post().uri("/api/campaigns/quick-programer-bulk-send")
                .bodyValue(Map.of("templateName", template, "canal", canal, "recipients", List.of(),
                        "startDate", LocalDateTime.now().plusDays(1).withNano(0).toString()))
                .exchange().expectStatus().isBadRequest();
        // Only invalid numbers: nothing is left to send.
        a.post().uri("/api/campaigns/quick-bulk-send")
                .bodyValue(Map.of("templateName", template, "canal", canal, "recipients", List.of(recipient("12", "X"))))
                .exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.code").isEqualTo("INVALID_PHONE");
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    void quickSendRefusesWhatItCannotSend() {
        WebTestClient a = user(admin);
        // Valid quick-send body; each refusal below replaces one field through with, so only that
        // field is wrong.
        Map<String, Object> ok = Map.of("phone", "099" + u5 + "41", "templateName", template, "canal", canal);
        // Unknown canal and unknown template each answer 404 with their own code.
        refuse(a, "/api/campaigns/quick-send", with(ok, "canal", "no-such-canal-" + n), 404, "CHANNEL_NOT_FOUND");
        refuse(a, "/api/campaigns/quick-send", with(ok, "templateName", "no_such_tpl_" + n), 404, "TEMPLATE_NOT_FOUND");
        // A three-digit phone is refused as INVALID_PHONE.
        refuse(a, "/api/campaigns/quick-send", with(ok, "phone", "123"), 400, "INVALID_PHONE");
        // A scheduledAt one hour in the past is refused on both quick-send routes.
        refuse(a, "/api/campaigns/quick-send", with(ok, "scheduledAt", LocalDateTime.now().minusHours(1).toString()),
                400, "SCHEDULED_DATE_PAST");
        refuse(a, "/api/campaigns/quick-bulk-send", Map.of("templateName", template, "canal", canal, "recipients",
                List.of(recipient("099" + u5 + "41", "R")), "scheduledAt", LocalDateTime.now().minusHours(1).toString()),
                400, "SCHEDULED_DATE_PAST");
        // The programmed individual route takes startDate instead and refuses a past one the same
        // way.
        refuse(a, "/api/campaigns/quick-programer-individual-send", with(with(ok, "phone", "59399" + u5 + "41"),
                "startDate", LocalDateTime.now().minusHours(1).toString()), 400, "SCHEDULED_DATE_PAST");
        // A DAILY series without endDate is refused.
        refuse(a, "/api/campaigns/quick-programer-bulk-send", Map.of("templateName", template, "canal", canal,
                "recipients", List.of(recipient("099" + u5 + "42", "R")), "recurrenceType", "DAILY",
                "startDate", LocalDateTime.now().plusDays(1).toString()), 400, "RECURRENT_END_DATE_REQUIRED");
        // CUSTOM_DAYS with an end date but no recurrenceInterval is refused.
        refuse(a, "/api/campaigns/quick-programer-bulk-send", Map.of("templateName", template, "canal", canal,
                "recipients", List.of(recipient("099" + u5 + "42", "R")), "recurrenceType", "CUSTOM_DAYS",
                "startDate", LocalDateTime.now().plusDays(1).toString(),
                "endDate", LocalDateTime.now().plusDays(5).toString()), 400, "RECURRENCE_INTERVAL_REQUIRED");
        // None of these refused requests reached the stub for the base number.
        assertThat(stubMessagesTo("59399" + u5 + "41")).isEmpty();

        // a send refused after the agent and the number were charged gives both back
        String refused = "camp-refused-" + n;
        // The phone's instant counter before the refused sends, for comparison afterwards.
        Object instantSent = sql("SELECT COALESCE(daily_instant_sent, 0) FROM t_business_phone WHERE id = $1", phoneId);
        refuse(user(refused), "/api/campaigns/quick-send", with(ok, "templateName", "no_such_tpl_" + n), 404, "TEMPLATE_NOT_FOUND");
        // A bulk whose recipients are all invalid is refused as INVALID_PHONE.
        refuse(user(refused), "/api/campaigns/quick-bulk-send", Map.of("templateName", template, "canal", canal,
                "recipients", List.of(recipient("123", "R"), recipient("45", "S"))), 400, "INVALID_PHONE");
        // The new user's two agent counters add up to 0, and the phone's counter matches its
        // earlier value.
        assertThat(sql("SELECT COALESCE(current_daily_individual, 0) + COALESCE(current_daily_bulk, 0) FROM t_agent"
                + " WHERE preferred_username = $1", refused)).isEqualTo(0);
        assertThat(sql("SELECT COALESCE(daily_instant_sent, 0) FROM t_business_phone WHERE id = $1", phoneId)).isEqualTo(instantSent);
    }

    @Test
    void concurrentSendsNeverPassTheAgentOrTheNumberLimit() {
        // the first sends of a new user at the same time make one agent that counts every send
        String user = "camp-race-" + n;
        // Six parallel first sends of one new user all answer 201.
        assertThat(sendAtOnce(i -> user, 6, "1")).containsEntry(201, 6L);
        // The parallel first sends create exactly one agent row, and its counter reaches 6.
        assertThat(sql("SELECT COUNT(*) FROM t_agent WHERE preferred_username = $1", user)).isEqualTo(1L);
        assertThat(sql("SELECT current_daily_individual FROM t_agent WHERE preferred_username = $1", user)).isEqualTo(6);
        // With 6 used and a maximum of 8, only 2 of the next 6 sends fit; the other 4 answer 403
        // and the counter stops at 8.
        sql("UPDATE t_agent SET max_daily_individual = 8 WHERE preferred_username = $1", user);
        assertThat(sendAtOnce(i -> user, 6, "2")).containsEntry(201, 2L).containsEntry(403, 4L);
        assertThat(sql("SELECT current_daily_individual FROM t_agent WHERE preferred_username = $1", user)).isEqualTo(8);

        // users sending at the same time on a number with room for two more sends
        Object before = sql("SELECT COALESCE(daily_instant_sent, 0) FROM t_business_phone WHERE id = $1", phoneId);
        // Sets sent so that the limit minus the reserved and sent counts leaves 2. For example, a
        // limit of 1000 with 100 reserved gives 898 sent.
        sql("UPDATE t_business_phone SET daily_instant_sent = daily_limit - COALESCE(daily_programmed_reserved, 0) - 2, "
                + "daily_capacity_date = CURRENT_DATE WHERE id = $1", phoneId);
        try {
            // Six different new users, so no agent limit binds; the number lets 2 through, refuses
            // 4 with 422, and ends with no room left.
            assertThat(sendAtOnce(i -> user + "-" + i, 6, "3")).containsEntry(201, 2L).containsEntry(422, 4L);
            assertThat(sql("SELECT daily_limit - COALESCE(daily_programmed_reserved, 0) - daily_instant_sent FROM t_business_phone"
                    + " WHERE id = $1", phoneId)).isEqualTo(0);
        } finally {
            // Puts back the earlier counter even when an assertion fails, so later tests keep the
            // phone's capacity.
            sql("UPDATE t_business_phone SET daily_instant_sent = $1 WHERE id = $2", before, phoneId);
        }
    }

    /** Quick sends of these users to as many numbers at the same time; the count of each answer status. */
    private Map<Integer, Long> sendAtOnce(IntFunction<String> userOf, int sends, String prefix) {
        // One client per send is built before the parallel phase, which then only posts.
        List<WebTestClient> clients = new ArrayList<>();
        for (int i = 0; i < sends; i++) {
            clients.add(user(userOf.apply(i)));
        }
        // Each blocking exchange runs on boundedElastic, so the six posts overlap. Numbers differ
        // per call and per round: u5 = "56789", prefix "2" and i = 3 give 0985678923. The result
        // maps status to count, for example {201=2, 403=4}.
        return Flux.range(0, sends).flatMap(i -> Mono.fromCallable(() -> clients.get(i).post().uri("/api/campaigns/quick-send")
                        .bodyValue(Map.of("phone", "098" + u5 + prefix + i, "templateName", template, "canal", canal,
                                "variables", Map.of("1", "Par"))).exchange().returnResult(String.class).getStatus().value())
                        .subscribeOn(Schedulers.boundedElastic()))
                .collect(Collectors.groupingBy(s -> s, Collectors.counting())).block();
    }

    @Test
    void metaRateLimitRefusalsAreRetriedOrCoolTheNumberDown() {
        WebTestClient a = user(admin);
        // Two recipients the stub refuses with the codes asserted below, built like the refused
        // number of the bulk test.
        String spam = "099" + u5.substring(2) + "1048";
        String pair = "099" + u5.substring(2) + "1056";
        long id = a.post().uri("/api/campaigns/quick-bulk-send").bodyValue(Map.of("templateName", template,
                        "canal", canal, "recipients", List.of(recipient(spam, "S"), recipient(pair, "P"))))
                .exchange().expectStatus().isAccepted().expectBody(JsonNode.class).returnResult().getResponseBody()
                .path("id").asLong();

        // Both recipients fail, so the campaign ends FAILED.
        JsonNode done = await(() -> get(a, "/api/campaigns/" + id + "?phoneNumber=" + phone),
                x -> x.path("status").asText().equals("FAILED"));
        assertThat(done.path("failedCount").asInt()).isEqualTo(2);
        JsonNode details = get(a, "/api/campaigns/" + id + "/details?phoneNumber=" + phone).path("content");
        assertThat(find(details, "recipientPhone", "593" + spam.substring(1)).path("errorCode").asText()).isEqualTo("131048");
        assertThat(find(details, "recipientPhone", "593" + pair.substring(1)).path("errorCode").asText()).isEqualTo("131056");
        // 131056 (pair rate limit) is tried again three times; 131048 (spam limit) is not, and cools the number down.
        assertThat(stubRequestsTo("593" + pair.substring(1))).hasSize(4);
        assertThat(stubRequestsTo("593" + spam.substring(1))).hasSize(1);
        // The cool-down runs until midnight at the start of tomorrow by the test's clock, written
        // as tomorrow's date + "T00:00:00".
        assertThat(get(a, "/api/phones/" + phoneId).path("coolDownUntil").asText())
                .isEqualTo(LocalDateTime.now().plusDays(1).toLocalDate() + "T00:00:00");
    }

    @Test
    void aRepeatedIdempotencyKeyReturnsTheFirstCampaignWithoutSendingAgain() {
        WebTestClient a = user(admin);
        // Per-run key, so a key from an earlier run cannot return an older campaign.
        Map<String, Object> body = Map.of("phone", "099" + u5 + "51", "templateName", template, "canal", canal,
                "variables", Map.of("1", "Ida"), "idempotencyKey", "camp-key-" + n);
        long first = post(a, "/api/campaigns/quick-send", body).path("id").asLong();
        // The second post with the same key returns the first id, and the stub holds one message
        // for the number.
        long second = post(a, "/api/campaigns/quick-send", body).path("id").asLong();
        assertThat(second).isEqualTo(first);
        assertThat(stubMessagesTo("59399" + u5 + "51")).hasSize(1);
    }

    @Test
    void campaignsAreReadOnlyThroughTheirOwnPhoneAndListedWithFilters() {
        WebTestClient a = user(admin);
        // One executed campaign and one WEEKLY series with interval 1, for the filters below.
        long sent = post(a, "/api/campaigns/quick-send", Map.of("phone", "099" + u5 + "61", "templateName", template,
                "canal", canal, "variables", Map.of("1", "Mia"))).path("id").asLong();
        long scheduled = scheduleRecurrentBulk(a, "WEEKLY", 1);

        // Reads through the other phone answer 403, and an unknown id answers 404.
        a.get().uri("/api/campaigns/" + sent + "?phoneNumber=" + otherPhone).exchange().expectStatus().isForbidden();
        a.get().uri("/api/campaigns/" + sent + "/details?phoneNumber=" + otherPhone).exchange().expectStatus().isForbidden();
        a.get().uri("/api/campaigns/987654321?phoneNumber=" + phone).exchange().expectStatus().isNotFound();

        List<String> all = ids(get(a, "/api/campaigns?size=100&phoneNumber=" + phone));
        assertThat(all).contains(String.valueOf(sent), String.valueOf(scheduled));
        // isScheduled together with the template name keeps the series and leaves out the executed
        // send.
        JsonNode onlyScheduled = get(a, "/api/campaigns?size=100&isScheduled=true&templateName=" + template
                + "&phoneNumber=" + phone);
        assertThat(ids(onlyScheduled))
                .contains(String.valueOf(scheduled)).doesNotContain(String.valueOf(sent));
        // An unknown template name matches nothing.
        assertThat(get(a, "/api/campaigns?isScheduled=true&templateName=zz_no_such_" + n + "&phoneNumber=" + phone)
                .path("pagination").path("total_count").asInt()).isZero();
        // A page of size 1 reports per_page 1 and a following page.
        JsonNode page = get(a, "/api/campaigns?page=1&size=1&phoneNumber=" + phone).path("pagination");
        assertThat(page.path("per_page").asInt()).isEqualTo(1);
        assertThat(page.path("has_next_page").asBoolean()).isTrue();

        // After the delete the campaign reads as 404; the series is cancelled so no run stays
        // pending.
        a.delete().uri("/api/campaigns/" + sent + "?phoneNumber=" + phone).exchange().expectStatus().isNoContent();
        a.get().uri("/api/campaigns/" + sent + "?phoneNumber=" + phone).exchange().expectStatus().isNotFound();
        a.put().uri("/api/campaigns/" + scheduled + "/cancel?phoneNumber=" + phone).exchange().expectStatus().isNoContent();
    }

    @Test
    void aScheduledCampaignCanBeEditedAndExecutedAtOnce() {
        WebTestClient a = user(admin);
        String first = "59399" + u5 + "71";
        String to = "59399" + u5 + "72";
        // Scheduled two days ahead for the first recipient, so it does not run during the test.
        long id = post(a, "/api/campaigns/quick-programer-individual-send", Map.of("phone", first, "templateName", template,
                "canal", canal, "variables", Map.of("1", "Uno"),
                "startDate", LocalDateTime.now().plusDays(2).withNano(0).toString())).path("id").asLong();
        LocalDateTime later = LocalDateTime.now().plusDays(3).withNano(0).withSecond(0);
        // The edit moves the date, the recipient and the variable; the answer's ejecutarEn must
        // show the new minute.
        JsonNode edited = a.put().uri("/api/campaigns/" + id + "/programmed-individual?phoneNumber=" + phone)
                .bodyValue(Map.of("scheduledAt", later.toString(), "phone", to, "variables", Map.of("1", "Dos"))).exchange()
                .expectStatus().isOk().expectBody(JsonNode.class).returnResult().getResponseBody();
        assertThat(edited.path("schedule").path("ejecutarEn").asText()).startsWith(later.toString());

        // Agent and phone counters are saved so the refused execution can be shown to leave them
        // as they were.
        Object instantUsed = sql("SELECT COALESCE(current_daily_individual, 0) FROM t_agent WHERE preferred_username = $1 AND "
                + "business_phone_id = $2", admin, phoneId);
        Object instantSent = sql("SELECT COALESCE(daily_instant_sent, 0) FROM t_business_phone WHERE id = $1", phoneId);
        // Filling the number's instant capacity makes the immediate run fail with 422
        // PHONE_DAILY_LIMIT; the counter is put back in finally.
        sql("UPDATE t_business_phone SET daily_instant_sent = daily_limit, daily_capacity_date = CURRENT_DATE WHERE id = $1", phoneId);
        try {
            refuse(a, "/api/campaigns/" + id + "/execute?useInstantQuota=true&phoneNumber=" + phone, Map.of(), 422,
                    "PHONE_DAILY_LIMIT");
        } finally {
            sql("UPDATE t_business_phone SET daily_instant_sent = $1 WHERE id = $2", instantSent, phoneId);
        }
        assertThat(sql("SELECT COALESCE(current_daily_individual, 0) FROM t_agent WHERE preferred_username = $1 AND "
                + "business_phone_id = $2", admin, phoneId)).isEqualTo(instantUsed);

        // With capacity restored the immediate run answers 204 and the campaign is SENT.
        a.post().uri("/api/campaigns/" + id + "/execute?useInstantQuota=true&phoneNumber=" + phone).exchange()
                .expectStatus().isNoContent();
        assertThat(get(a, "/api/campaigns/" + id + "?phoneNumber=" + phone).path("status").asText()).isEqualTo("SENT");
        // Exactly one request went to the edited recipient, carrying the edited variable, and none
        // went to the first.
        JsonNode sent = stubRequestsTo(to);
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).path("json").path("template").path("components").toString()).contains("Dos");
        assertThat(stubRequestsTo(first)).isEmpty();
        a.delete().uri("/api/campaigns/" + id + "?phoneNumber=" + phone).exchange().expectStatus().isNoContent();
    }

    @Test
    void clientsMadeBySendsAreReadAndDeletedThroughTheirPhone() {
        WebTestClient a = user(admin);
        post(a, "/api/campaigns/quick-send", Map.of("phone", "099" + u5 + "81", "templateName", template,
                "canal", canal, "variables", Map.of("1", "Cli")));
        // The send created a client, found by its number in 593 form, and it belongs to the main
        // phone.
        int id = find(get(a, "/api/clients?phoneNumber=" + phone), "primaryPhone", "59399" + u5 + "81").path("id").asInt();
        assertThat(get(a, "/api/clients/" + id + "?phoneNumber=" + phone).path("businessPhoneId").asLong()).isEqualTo(phoneId);
        // Read and delete scoped to the other phone answer 403 and leave the client in place.
        a.get().uri("/api/clients/" + id + "?phoneNumber=" + otherPhone).exchange().expectStatus().isForbidden();
        a.delete().uri("/api/clients/" + id + "?phoneNumber=" + otherPhone).exchange().expectStatus().isForbidden();

        // After the delete the client reads as 404 and drops out of the list.
        a.delete().uri("/api/clients/" + id + "?phoneNumber=" + phone).exchange().expectStatus().isNoContent();
        a.get().uri("/api/clients/" + id + "?phoneNumber=" + phone).exchange().expectStatus().isNotFound();
        assertThat(get(a, "/api/clients?phoneNumber=" + phone).findValuesAsText("primaryPhone"))
                .doesNotContain("59399" + u5 + "81");
    }

    // ---- helpers ----

    /** A client with this user's token; the machine may be slow, so answers get 30 s. */
    private WebTestClient user(String name) {
        // Token client from as, with a 30 s response timeout.
        return as(name).mutate().responseTimeout(Duration.ofSeconds(30)).build();
    }

    private long registerPhone(WebTestClient a, long dept, String waba) {
        // The Meta phone id is the WABA with "1" added: "7123456789" gives "71234567891"; the API
        // token carries the run suffix.
        long id = post(a, "/api/phones", Map.of("name", "camp-phone-" + waba, "wabaId", waba,
                "phoneId", waba + "1", "departmentId", dept, "apiToken", "token-" + n)).path("id").asLong();
        // Sends need a connected number with capacity, so this waits for CONNECTED and a positive
        // daily limit.
        await(() -> get(a, "/api/phones/" + id),
                p -> "CONNECTED".equals(p.path("status").asText()) && p.path("dailyLimit").asInt() > 0);
        return id;
    }

    private long scheduleRecurrentBulk(WebTestClient a, String recurrence, Integer interval) {
        // Two recipients ending in 91 and 92, starting tomorrow and ending in 30 days. A HashMap
        // copy is used because the Map.of result cannot take the optional interval.
        Map<String, Object> body = new HashMap<>(Map.of("templateName", template, "canal", canal,
                "recipients", List.of(recipient("099" + u5 + "91", "R"), recipient("099" + u5 + "92", "S")),
                "recurrenceType", recurrence,
                "startDate", LocalDateTime.now().plusDays(1).withNano(0).toString(),
                "endDate", LocalDateTime.now().plusDays(30).withNano(0).toString()));
        // The interval is sent only when given; the WEEKLY caller passes 1.
        if (interval != null) {
            body.put("recurrenceInterval", interval);
        }
        JsonNode c = post(a, "/api/campaigns/quick-programer-bulk-send", body);
        // The answer must show a recurrent schedule before its id is used.
        assertThat(c.path("schedule").path("tipoProgramacion").asText()).isEqualTo("RECURRENTE");
        return c.path("id").asLong();
    }

    private static Map<String, Object> recipient(String phone, String name) {
        // One recipient with its single template variable.
        return Map.of("phone", phone, "variables", Map.of("1", name));
    }

    private static Map<String, Object> with(Map<String, Object> base, String key, Object value) {
        // The copy leaves base unchanged, and put replaces a key that is already there.
        Map<String, Object> copy = new HashMap<>(base);
        copy.put(key, value);
        return copy;
    }

    private static void refuse(WebTestClient a, String uri, Object body, int status, String code) {
        // Checks both the status and the error code in the body's $.code.
        a.post().uri(uri).bodyValue(body).exchange().expectStatus().isEqualTo(status)
                .expectBody().jsonPath("$.code").isEqualTo(code);
    }

    private static JsonNode post(WebTestClient a, String uri, Object body) {
        // Any 2xx is accepted, so created and accepted answers both pass.
        return a.post().uri(uri).bodyValue(body).exchange().expectStatus().is2xxSuccessful()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    private static JsonNode put(WebTestClient a, String uri) {
        // PUT without a body that must answer 200 with JSON.
        return a.put().uri(uri).exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    private static JsonNode get(WebTestClient a, String uri) {
        // GET that must answer 200 with JSON.
        return a.get().uri(uri).exchange().expectStatus().isOk()
                .expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    private static JsonNode stub(String uri) {
        // Blocking GET on the stub server, with a new WebClient for each call.
        return WebClient.create(META).get().uri(uri).retrieve().bodyToMono(JsonNode.class).block();
    }

    /** The sends the Meta stand-in accepted for this recipient. */
    private static List<JsonNode> stubMessagesTo(String to) {
        List<JsonNode> out = new ArrayList<>();
        // Keeps accepted messages whose "to" equals the recipient, in the order the stub lists
        // them.
        stub("/_stub/messages").forEach(m -> {
            if (to.equals(m.path("to").asText())) {
                out.add(m);
            }
        });
        return out;
    }

    /** The send requests that reached the Meta stand-in for this recipient. */
    private static JsonNode stubRequestsTo(String to) {
        // Returned as an ArrayNode so callers can call get(0) on it. It counts every POST to
        // /messages for the number, refused ones and retries included, which is why the retried
        // recipient shows four.
        ArrayNode out = JsonNodeFactory.instance.arrayNode();
        stub("/_stub/requests?method=POST&path=/messages").forEach(r -> {
            if (to.equals(r.path("json").path("to").asText())) {
                out.add(r);
            }
        });
        return out;
    }

    private static List<String> ids(JsonNode page) {
        List<String> out = new ArrayList<>();
        // Campaign ids of one page, as text.
        page.path("content").forEach(c -> out.add(c.path("id").asText()));
        return out;
    }

    private static boolean has(JsonNode list, String field, String value) {
        // Turns find's null into false.
        return find(list, field, value) != null;
    }

    private static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode item : list) {
            // Recorded requests wrap their payload under "json", so the field is read there and
            // the inner body is returned; plain items are matched and returned as they are.
            JsonNode v = item.has("json") ? item.path("json").path(field) : item.path(field);
            if (value.equals(v.asText())) {
                return item.has("json") ? item.path("json") : item;
            }
        }
        // Null when nothing matches; the first match wins.
        return null;
    }

    private static JsonNode await(Supplier<JsonNode> read, Predicate<JsonNode> done) {
        // Waits 30 s by default.
        return await(read, done, Duration.ofSeconds(30));
    }

    private static JsonNode await(Supplier<JsonNode> read, Predicate<JsonNode> done, Duration max) {
        // Reads once before checking, then every 500 ms. The deadline is tested before each sleep,
        // so the last read can come just after it. An interrupt restores the flag and ends the
        // wait. The assertion fails unless the last read meets the condition, and its message
        // shows that read.
        long end = System.currentTimeMillis() + max.toMillis();
        JsonNode last = read.get();
        while (!done.test(last) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            last = read.get();
        }
        assertThat(done.test(last)).as("condition reached, last read: %s", last).isTrue();
        return last;
    }
}
