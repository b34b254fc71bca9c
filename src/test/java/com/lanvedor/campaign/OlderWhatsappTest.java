/*
 * Tests the older MongoDB-backed WhatsApp routes: immediate, cart and batch sends, scheduled and
 * recurring campaigns, status updates, analytics, counts and image URLs. Sends are checked two
 * ways. The raw JSON bodies logged by the Meta server at META show what went out, and the campaign
 * documents listed by /api/campaigns/all or read straight from Mongo show what was stored.
 * Scheduled tests do not wait for the scheduler's own timing: pollWhenDue sleeps past the due time
 * and then calls processScheduledCampaigns directly. Slow effects are awaited with waitFor. The
 * helpers build the request bodies, and numbers() and e164 give each test fresh local and
 * international phone numbers.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvedor.campaign.scheduler.CampaignScheduler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The older WhatsApp routes on MongoDB (WhatsappController, ScheduledCampaignController,
 * TemplateController's status receiver) against the Meta and Mongo stand-ins.
 */
class OlderWhatsappTest extends ApiTestSupport {

    /**
     * Type tokens for decoding JSON lists and objects with their generic types kept.
     */
    private static final ParameterizedTypeReference<List<Map<String, Object>>> LIST = new ParameterizedTypeReference<>() { };
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() { };

    /**
     * Used to check collections such as campaign_model_header directly.
     */
    @Autowired
    ReactiveMongoTemplate mongo;

    @Autowired
    CampaignScheduler scheduler;

    private WebTestClient api;

    /**
     * Builds the authenticated client on first use. Under JUnit's default per-method lifecycle
     * each test gets a new instance, so this happens once per test.
     */
    private WebTestClient api() {
        if (api == null) {
            api = as("old-wa-user");
        }
        return api;
    }

    // ---- jobs ----

    @Test
    void batchToTwoNumbersReachesMetaIsStoredCountedAndListed() {
        // The count is taken before sending. Other suites may add sends too, so the check below is
        // a lower bound of before + 2.
        long before = countToday();
        String user = "batch-" + System.nanoTime();
        String[] local = numbers();
        api().post().uri("/api/send-template-batch").bodyValue(batch(user, "old_batch", local[0], local[1]))
                .exchange().expectStatus().isOk();

        List<Map<String, Object>> stored = campaignsOf(user);
        assertThat(stored).hasSize(2);
        // Numbers are sent in local form and stored as conversationId in E.164 form, 099… becoming
        // 59399….
        assertThat(stored).extracting(c -> c.get("conversationId")).containsExactlyInAnyOrder(e164(local[0]), e164(local[1]));
        assertThat(stored).allSatisfy(c -> {
            assertThat(c.get("messageStatus")).isEqualTo("accepted");
            assertThat((String) c.get("messageId")).startsWith("wamid.");
            // The batch passes canal "1", and the stored campaign reports it as "channel1".
            assertThat(c.get("canal")).isEqualTo("channel1");
            // Every campaign of the batch carries the same header id as the first one.
            assertThat(c.get("campaignHeaderId")).isEqualTo(stored.get(0).get("campaignHeaderId"));
        });
        assertThat(sentTo(e164(local[0]))).anySatisfy(b -> assertThat(b).contains("\"name\":\"old_batch\"")
                .contains("\"language\":{\"code\":\"es\"}").contains("\"parameters\":[{\"type\":\"text\",\"text\":\"Ana\"}]"));
        assertThat(sentTo(e164(local[1]))).anySatisfy(b -> assertThat(b).contains("\"text\":\"Luis\""));
        assertThat(countToday()).isGreaterThanOrEqualTo(before + 2);

        // Looks up the batch's user name by E.164 conversation and channel; the answer is plain
        // text.
        api().get().uri("/api/username?conversationId={c}&canal=channel1", e164(local[0])).exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo(user);
    }

    @Test
    void cartSendUsesTheDefaultCartTemplate() {
        String user = "cart-" + System.nanoTime();
        String number = numbers()[0];
        // The cart request names no template; the sent body must use carrito_abandonado with
        // customer and product as text parameters and the path as the url button parameter at
        // index 0.
        api().post().uri("/api/send-template-cart").bodyValue(Map.of("userName", user, "listCamping",
                        List.of(Map.of("number", number, "nameCustomer", "Ana", "nameProduct", "Zapatos", "path", "cart/77"))))
                .exchange().expectStatus().isOk();

        assertThat(sentTo(e164(number))).anySatisfy(b -> assertThat(b).contains("\"name\":\"carrito_abandonado\"")
                .contains("{\"type\":\"text\",\"text\":\"Ana\"},{\"type\":\"text\",\"text\":\"Zapatos\"}")
                .contains("\"sub_type\":\"url\"").contains("\"index\":\"0\"").contains("\"text\":\"cart/77\""));
        List<Map<String, Object>> stored = campaignsOf(user);
        assertThat(stored).singleElement().satisfies(c -> {
            assertThat(c.get("categoria")).isEqualTo("MARKETING");
            // The stored text is the rendered body with the customer and product filled in.
            assertThat((String) c.get("messageTemplate")).contains("Hola Ana").contains("Zapatos");
        });
    }

    @Test
    void singleSendReachesMetaAndIsStored() {
        String number = numbers()[0];
        String text = "Hola single " + System.nanoTime();
        // The nanoTime text makes the stored messageTemplate unique, so the filter below finds
        // only this send.
        api().post().uri("/api/send-template").bodyValue(single(number, text)).exchange().expectStatus().isOk();

        assertThat(sentTo(e164(number))).anySatisfy(b -> assertThat(b).contains("\"name\":\"old_single\""));
        // The stored record may appear after the answer, so this polls until it shows up.
        waitFor(() -> allCampaigns().stream().anyMatch(c -> text.equals(c.get("messageTemplate"))));
        assertThat(allCampaigns()).filteredOn(c -> text.equals(c.get("messageTemplate"))).singleElement()
                .satisfies(c -> {
                    assertThat(c.get("conversationId")).isEqualTo(e164(number));
                    // canal "2" in the request is stored as "channel2".
                    assertThat(c.get("canal")).isEqualTo("channel2");
                    assertThat(c.get("send")).isEqualTo(true);
                });
    }

    @Test
    void scheduledBatchIsSentWhenDueAndPatchPausesAnother() {
        String user = "sched-" + System.nanoTime();
        String[] local = numbers();
        // Two campaigns for the same numbers and due time. The second is paused with a lower-case
        // status, and the answer shows it upper-cased.
        String due = schedule(user, LocalDateTime.now().plusSeconds(2), null, local);
        String paused = schedule(user, LocalDateTime.now().plusSeconds(2), null, local);
        api().patch().uri("/api/scheduled-campaigns/{id}/status?status=paused", paused).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.status").isEqualTo("PAUSED");
        pollWhenDue();

        // Waits until both recipients of the due campaign are counted.
        waitFor(() -> ((Number) stats(due).get("total")).intValue() == 2);
        assertThat(stats(due)).containsEntry("meta", 2).containsEntry("error", 0);
        assertThat(sentTo(e164(local[0]))).isNotEmpty();
        assertThat(campaign(due)).containsEntry("status", "COMPLETED");
        // The paused campaign never ran, so it has no header and no stats.
        assertThat(campaign(paused)).containsEntry("status", "PAUSED").containsEntry("campaignHeaderId", null);
        assertThat(stats(paused)).containsEntry("total", 0);
    }

    @Test
    void updateStatusMessageMovesAKnownMessage() {
        String user = "status-" + System.nanoTime();
        api().post().uri("/api/send-template-batch").bodyValue(batch(user, "old_status", numbers()[0])).exchange()
                .expectStatus().isOk();
        // The wamid from the stored campaign is the id the status callbacks refer to.
        String wamid = (String) campaignsOf(user).get(0).get("messageId");

        postStatus(wamid, "failed", "Message undeliverable");
        assertThat(campaignsOf(user).get(0)).containsEntry("messageStatus", "failed")
                .containsEntry("messageError", "Message undeliverable");
        // A later status without errors clears the stored error.
        postStatus(wamid, "read", null);
        assertThat(campaignsOf(user).get(0)).containsEntry("messageStatus", "read").containsEntry("messageError", "");
        // A wamid the service never sent and a change without statuses are both answered 200.
        postStatus("wamid.never-sent-" + System.nanoTime(), "read", null);
        api().post().uri("/history-conversation/update-status-message")
                .bodyValue(Map.of("entry", List.of(Map.of("changes", List.of(Map.of("value", Map.of("messages", List.of())))))))
                .exchange().expectStatus().isOk();
    }

    @Test
    void analyticsConversationSumsWhatTheStandInReports() throws Exception {
        api().post().uri("/api/send-template").bodyValue(single(numbers()[0], "analytics")).exchange().expectStatus().isOk();
        // Pauses over a second after the send before reading the end second; start is one day,
        // 86400 s, earlier.
        Thread.sleep(1100);
        long end = Instant.now().getEpochSecond();
        long start = end - 86400;

        // Reads the same analytics directly from the Meta server to build the expected
        // per-category totals.
        Map<String, Object> meta = WebClient.create(META).get()
                .uri("/v21.0/200000000000001?fields=conversation_analytics.start(" + start + ").end(" + end
                        + ").granularity(DAILY).dimensions(CONVERSATION_CATEGORY).conversation_types(REGULAR)")
                .header("Authorization", "Bearer test").retrieve().bodyToMono(MAP).block();
        Map<String, Integer> expected = new HashMap<>();
        for (Map<String, Object> d : listAt(((Map<?, ?>) meta.get("conversation_analytics")).get("data"))) {
            for (Map<String, Object> p : listAt(d.get("data_points"))) {
                // Sums conversations per category over all daily points.
                expected.merge((String) p.get("conversation_category"), (Integer) p.get("conversation"), Integer::sum);
            }
        }
        Map<String, Double> price = Map.of("MARKETING", 0.1542, "UTILITY", 0.0235, "SERVICE", 0.0881);
        // Expected cost is conversations × unit price per category, for example 3 MARKETING and 1
        // UTILITY give 0.4626 + 0.0235 = 0.4861, compared as 0.49 after HALF_UP rounding to two
        // places.
        double cost = expected.entrySet().stream().mapToDouble(e -> e.getValue() * price.getOrDefault(e.getKey(), 0.0)).sum();
        // A positive MARKETING count keeps the map comparison from passing on two empty maps.
        assertThat(expected.get("MARKETING")).isPositive();

        // The route takes the range in milliseconds, hence the × 1000.
        Map<String, Object> summary = api().post().uri("/api/analytics-conversation")
                .bodyValue(Map.of("fecha_inicio", start * 1000, "fecha_fin", end * 1000))
                .exchange().expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody();
        Map<String, Integer> got = new HashMap<>();
        listAt(summary.get("summaries")).forEach(s -> got.put((String) s.get("category"), (Integer) s.get("totalConversations")));
        assertThat(got).isEqualTo(expected);
        assertThat(((Number) summary.get("totalCost")).doubleValue())
                .isEqualTo(BigDecimal.valueOf(cost).setScale(2, RoundingMode.HALF_UP).doubleValue());
    }

    @Test
    void imageUrlIsSavedAndReadBack() {
        String id = "tpl-img-" + System.nanoTime();
        api().post().uri("/api/imagen-url").bodyValue(Map.of("idImagen", id, "urlImagen", "http://files/a.png"))
                .exchange().expectStatus().isOk().expectBody().jsonPath("$.urlImagen").isEqualTo("http://files/a.png");
        api().get().uri("/api/imagen-url/{id}", id).exchange().expectStatus().isOk()
                .expectBody(String.class).isEqualTo("http://files/a.png");
        // The image id is the document id: saving it again replaces the URL.
        api().post().uri("/api/imagen-url").bodyValue(Map.of("idImagen", id, "urlImagen", "http://files/b.png"))
                .exchange().expectStatus().isOk();
        api().get().uri("/api/imagen-url/{id}", id).exchange().expectBody(String.class).isEqualTo("http://files/b.png");
        // An unknown image id answers 200 with an empty body, not 404.
        api().get().uri("/api/imagen-url/{id}", id + "-none").exchange().expectStatus().isOk().expectBody().isEmpty();
    }

    @Test
    void batchOrCartWithAnEmptyListSendsNothingAndSavesNoHeader() {
        String user = "empty-" + System.nanoTime();
        // No numbers gives an empty listCamping.
        Map<String, Object> body = batch(user, "old_empty");
        api().post().uri("/api/send-template-batch").bodyValue(body).exchange().expectStatus().isOk().expectBody().isEmpty();
        api().post().uri("/api/send-template-cart").bodyValue(Map.of("userName", user, "listCamping", List.of()))
                .exchange().expectStatus().isOk().expectBody().isEmpty();
        // Neither empty request may leave a header document for this user.
        assertThat(mongo.count(Query.query(Criteria.where("userName").is(user)), "campaign_model_header").block()).isZero();
    }

    // ---- rules and error paths ----

    @Test
    void aRefusedRecipientDoesNotStopTheRestOfTheBatch() {
        String user = "refused-" + System.nanoTime();
        String good = numbers()[0];
        // "0990000000" is refused while the good number still goes out.
        api().post().uri("/api/send-template-batch").bodyValue(batch(user, "old_refused", "0990000000", good))
                .exchange().expectStatus().isOk();
        assertThat(campaignsOf(user)).extracting(c -> c.get("conversationId")).contains(e164(good));
        // The header records size 2, counting both requested items including the refused one.
        assertThat(mongo.findById(campaignsOf(user).get(0).get("campaignHeaderId"), Map.class, "campaign_model_header")
                .block()).containsEntry("size", 2).containsEntry("templateName", "old_refused");
    }

    @Test
    void campaignsCountFillsMissingDaysAndUsernameAnswers404WhenUnknown() {
        // 2001 is not a leap year, so 27 February to 1 March is three days. The middle day has no
        // campaigns and must still appear with total 0.
        LocalDate from = LocalDate.of(2001, 2, 27);
        api().post().uri("/api/campaigns-count").bodyValue(Map.of("initDate", from.toString(), "endDate", "2001-03-01"))
                .exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.length()").isEqualTo(3)
                .jsonPath("$[0].date").isEqualTo("2001-02-27").jsonPath("$[2].date").isEqualTo("2001-03-01")
                .jsonPath("$[1].total").isEqualTo(0);
        api().get().uri("/api/username?conversationId=nobody-{n}&canal=channel1", System.nanoTime()).exchange()
                .expectStatus().isNotFound();
    }

    @Test
    void scheduledCampaignRulesAndDailyRecurrence() {
        String user = "rec-" + System.nanoTime();
        // A past scheduledAt is refused with a 5xx and this message.
        api().post().uri("/api/send-template-batch-scheduled")
                .bodyValue(Map.of("scheduledAt", LocalDateTime.now().minusMinutes(1).toString(), "campaignData", batch(user, "old_rec")))
                .exchange().expectStatus().is5xxServerError().expectBody().jsonPath("$.message").isEqualTo("Scheduled date must be in the future");

        // Dropping nanos lets the returned scheduledAt parse back equal to at.plusDays(1).
        LocalDateTime at = LocalDateTime.now().plusSeconds(2).withNano(0);
        String first = schedule(user, at, "DAILY", numbers());
        pollWhenDue();
        // After the DAILY run completes, the series gains a PENDING next run, so the wait is for
        // two entries.
        waitFor(() -> series(first).size() >= 2);
        List<Map<String, Object>> runs = series(first);
        assertThat(runs).extracting(r -> (Object) ((Map<?, ?>) r.get("campaign")).get("status")).contains("COMPLETED", "PENDING");

        // The editable entry of the series is the pending run, one day after the first.
        Map<String, Object> next = api().get().uri("/api/scheduled-campaigns/series/{s}/editable", first).exchange()
                .expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody();
        assertThat(LocalDateTime.parse((String) next.get("scheduledAt"))).isEqualTo(at.plusDays(1));
        assertThat(next).containsEntry("seriesId", first).containsEntry("status", "PENDING");

        // Without dates both listings use the open range.
        api().get().uri("/api/scheduled-campaigns/grouped?seriesName={n}", user).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.totalElements").isEqualTo(1).jsonPath("$.content[0].type").isEqualTo("RECURRING");
        List<Map<String, Object>> recurring = api().get().uri("/api/scheduled-campaigns/recurring-stats").exchange()
                .expectStatus().isOk().expectBody(LIST).returnResult().getResponseBody();
        // Recurring stats for this series count two recipients in total.
        assertThat(recurring).filteredOn(r -> first.equals(r.get("seriesId"))).singleElement()
                .satisfies(r -> assertThat(((Map<?, ?>) r.get("stats")).get("total")).isEqualTo(2));

        // A completed run can be neither edited nor re-statused; the pending one can.
        api().put().uri("/api/scheduled-campaigns/{id}", first).bodyValue(Map.of("seriesName", "x")).exchange()
                .expectStatus().is5xxServerError().expectBody().jsonPath("$.message").isEqualTo("Cannot edit a campaign that is already COMPLETED");
        api().patch().uri("/api/scheduled-campaigns/{id}/status?status=PAUSED", first).exchange().expectStatus().is5xxServerError();
        // The pending run accepts status changes, but an unknown status is refused with the list
        // of allowed ones.
        api().patch().uri("/api/scheduled-campaigns/{id}/status?status=bogus", next.get("id")).exchange()
                .expectStatus().is5xxServerError().expectBody().jsonPath("$.message").isEqualTo("Invalid status. Allowed: PENDING, PAUSED, CANCELLED");
        // The update merges partial campaignData: canal changes to "2" and templateName stays
        // old_sched.
        api().put().uri("/api/scheduled-campaigns/{id}", next.get("id"))
                .bodyValue(Map.of("seriesName", user + "-renamed", "campaignData", Map.of("template", Map.of("canal", "2"))))
                .exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.seriesName").isEqualTo(user + "-renamed").jsonPath("$.campaignData.template.canal").isEqualTo("2")
                .jsonPath("$.campaignData.template.templateName").isEqualTo("old_sched");
    }

    // ---- helpers ----

    /** Two Ecuadorian mobile numbers (the default region), unique per call. */
    private static String[] numbers() {
        // The tail is microseconds modulo 10,000,000, padded to seven digits. nanoTime
        // 123456789012345 gives 6789012, so the numbers are 0996789012 and 0986789012.
        String tail = String.format("%07d", (System.nanoTime() / 1000) % 10_000_000);
        return new String[] {"099" + tail, "098" + tail};
    }

    private static String e164(String local) {
        // Drops the leading 0 and prefixes 593, so 0996789012 becomes 593996789012.
        return "593" + local.substring(1);
    }

    private static Map<String, Object> batch(String user, String templateName, String... numbers) {
        String[] names = {"Ana", "Luis"};
        List<Map<String, Object>> items = new java.util.ArrayList<>();
        for (int i = 0; i < numbers.length; i++) {
            // Recipients alternate between Ana and Luis as their single parameter, by index modulo
            // 2.
            items.add(Map.of("number", numbers[i], "params", List.of(names[i % 2])));
        }
        return Map.of("userName", user, "listCamping", items, "template", Map.of("templateName", templateName,
                "language", "es", "canal", "1", "categoria", "MARKETING", "template", "Hola {{1}}",
                "body", Map.of("type", "body", "parameters", List.of())));
    }

    private static Map<String, Object> single(String number, String text) {
        return Map.of("number", number, "templateName", "old_single", "language", "es", "canal", "2",
                "categoria", "UTILITY", "template", text,
                "body", Map.of("type", "body", "parameters", List.of(Map.of("type", "text", "text", "Ana"))));
    }

    private String schedule(String user, LocalDateTime at, String recurrence, String... numbers) {
        // A mutable copy so recurrenceType can be added only when one is given.
        Map<String, Object> body = new HashMap<>(Map.of("scheduledAt", at.toString(), "seriesName", user,
                "campaignData", batch(user, "old_sched", numbers)));
        if (recurrence != null) {
            body.put("recurrenceType", recurrence);
        }
        Map<String, Object> answer = api().post().uri("/api/send-template-batch-scheduled").bodyValue(body).exchange()
                .expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody();
        // A new series takes its first campaign's id, and only a SINGLE answer carries "campaign".
        return (String) answer.get("seriesId");
    }

    /**
     * Runs the scheduler's poll as soon as the campaigns above are due instead of waiting up to a
     * minute for its fixed delay (the schedulers of other test contexts on the same Mongo poll too).
     */
    private void pollWhenDue() {
        try {
            // Sleeps 2.5 s, past the 2 s lead the callers give their campaigns.
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        scheduler.processScheduledCampaigns();
    }

    private Map<String, Object> stats(String id) {
        return api().get().uri("/api/scheduled-campaigns/{id}/stats", id).exchange().expectStatus().isOk()
                .expectBody(MAP).returnResult().getResponseBody();
    }

    private List<Map<String, Object>> series(String seriesId) {
        Map<String, Object> page = api().get().uri("/api/scheduled-campaigns/series/{s}/history", seriesId).exchange()
                .expectStatus().isOk().expectBody(MAP).returnResult().getResponseBody();
        return listAt(page.get("content"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> campaign(String id) {
        // Takes the first history entry of the series with this id; this works because a new
        // series takes its first campaign's id.
        return (Map<String, Object>) series(id).get(0).get("campaign");
    }

    private void postStatus(String wamid, String status, String error) {
        // One status entry for the wamid; errors are attached only when an error text is given.
        Map<String, Object> st = new HashMap<>(Map.of("id", wamid, "status", status, "recipient_id", "1"));
        if (error != null) {
            st.put("errors", List.of(Map.of("code", 131026, "message", error)));
        }
        api().post().uri("/history-conversation/update-status-message")
                .bodyValue(Map.of("object", "whatsapp_business_account", "entry",
                        List.of(Map.of("id", "1", "changes", List.of(Map.of("field", "messages", "value",
                                Map.of("messaging_product", "whatsapp", "statuses", List.of(st))))))))
                .exchange().expectStatus().isOk();
    }

    private List<Map<String, Object>> allCampaigns() {
        // No status check here, and a null body becomes an empty list, so waitFor callers keep
        // polling.
        List<Map<String, Object>> all = api().get().uri("/api/campaigns/all").exchange().expectBody(LIST)
                .returnResult().getResponseBody();
        return all == null ? List.of() : all;
    }

    private List<Map<String, Object>> campaignsOf(String user) {
        return allCampaigns().stream().filter(c -> user.equals(c.get("userName"))).toList();
    }

    /** Sum of campaigns-count over yesterday..tomorrow (UTC days). */
    private long countToday() {
        // Covers three UTC days, yesterday to tomorrow, so a send near midnight is still counted.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return api().post().uri("/api/campaigns-count")
                .bodyValue(Map.of("initDate", today.minusDays(1).toString(), "endDate", today.plusDays(1).toString()))
                .exchange().expectStatus().isOk().expectBody(LIST).returnResult().getResponseBody()
                .stream().mapToLong(d -> ((Number) d.get("total")).longValue()).sum();
    }

    /** Bodies of the template sends the Meta stand-in received for this recipient. */
    private static List<String> sentTo(String to) {
        // Filters the logged raw bodies by the substring "to":"<number>". It reads once without
        // waiting and relies on the send having finished before the caller asks.
        return WebClient.create(META).get().uri("/_stub/requests?path=/messages&method=POST").retrieve()
                .bodyToMono(LIST).block().stream().map(r -> (String) r.get("body"))
                .filter(b -> b.contains("\"to\":\"" + to + "\"")).toList();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listAt(Object o) {
        return (List<Map<String, Object>>) o;
    }

    private static void waitFor(BooleanSupplier done) {
        // Checks the condition before each wait, so a condition already true returns at once.
        // Otherwise it polls every second and fails the assertion once 150 s have passed.
        long until = System.currentTimeMillis() + 150_000;
        while (!done.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("waited 150 s").isLessThan(until);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
