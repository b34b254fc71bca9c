/*
 * Drives departments, business phones, channels and agents through the /api routes of the running
 * service and checks answers, database rows and Redis-backed reads. Helpers seed the Meta stub
 * with phone numbers and templates, create departments and phones, and poll until the background
 * Meta sync has updated a phone. sendingPhone chains these into a CONNECTED phone with an approved
 * template and a channel, which the channel and agent tests need before they can send. Every name,
 * WABA id and number is suffixed with unique() so tests can share one database without colliding.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.scheduler.TemplateSyncScheduler;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

/** Departments, business phones, channels and agents over /api, with the Meta phone sync. */
class DepartmentChannelPhoneAgentTest extends ApiTestSupport {

    /**
     * Injected so a test can run the template and phone sync at once instead of waiting for its
     * schedule.
     */
    @Autowired
    TemplateSyncScheduler templateSyncScheduler;

    /**
     * Called directly to run the phone-number sync on demand and block until it ends.
     */
    @Autowired
    MetaSyncService metaSyncService;

    /**
     * Seeds the Meta stub with the numbers and templates the sync will later read.
     */
    private final WebClient meta = WebClient.create(META);

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    private static long unique() {
        // Keeps at most 12 digits of the nanosecond clock, e.g. 5_123_456_789_012_345 gives
        // 456_789_012_345. This suffix makes names, WABA ids and numbers distinct across test
        // runs.
        return System.nanoTime() % 1_000_000_000_000L;
    }

    private WebTestClient user(String name) {
        // Every request of this user carries a bearer token from the sign-in stub. The 30 s
        // response timeout leaves room for calls that wait on the Meta stub.
        return as(name).mutate().responseTimeout(Duration.ofSeconds(30)).build();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(WebTestClient.RequestHeadersSpec<?> spec, int status) {
        // Fails the test unless the status matches, then gives the JSON body as a map (null when
        // the body is empty).
        return spec.exchange().expectStatus().isEqualTo(status).expectBody(Map.class).returnResult().getResponseBody();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(WebTestClient.RequestHeadersSpec<?> spec) {
        // Only for routes that answer 200 with a JSON array.
        return spec.exchange().expectStatus().isOk().expectBody(List.class).returnResult().getResponseBody();
    }

    private static long id(Map<String, Object> body) {
        // JSON numbers may come back as Integer or Long, so the value is read through Number.
        return ((Number) body.get("id")).longValue();
    }

    private static Map<String, Object> post(WebTestClient c, String uri, Object body, int status) {
        return call(c.post().uri(uri).bodyValue(body), status);
    }

    private static Map<String, Object> put(WebTestClient c, String uri, Object body, int status) {
        return call(c.put().uri(uri).bodyValue(body), status);
    }

    /** Reads a phone until the condition holds (the Meta sync runs in the background). */
    private static Map<String, Object> phoneWhen(WebTestClient c, long phoneId, Predicate<Map<String, Object>> until)
            throws InterruptedException {
        Map<String, Object> phone = null;
        for (int i = 0; i < 100; i++) {
            // Makes up to 100 reads 200 ms apart, about 20 s in all. The last read is returned
            // even when the condition never held, so the caller's assertions show the real state.
            phone = call(c.get().uri("/api/phones/" + phoneId), 200);
            if (until.test(phone)) {
                return phone;
            }
            Thread.sleep(200);
        }
        return phone;
    }

    /** Tells the Meta stand-in which number a WABA has, as Meta would report it. */
    private void metaPhone(String waba, String phoneId, String display, String status, String quality, String tier) {
        // The stub stores this number under the WABA. The verified name is derived as "Verified "
        // plus the WABA id, which the tests assert on.
        meta.post().uri("/_stub/phone_numbers").bodyValue(Map.of("waba_id", waba, "id", phoneId,
                "display_phone_number", display, "verified_name", "Verified " + waba, "status", status,
                "quality_rating", quality, "messaging_limit_tier", tier)).retrieve().toBodilessEntity().block();
    }

    private long department(WebTestClient c, String name) {
        // Departments need only a name; the 201 answer's id is what the phone routes take as
        // departmentId.
        return id(post(c, "/api/departments", Map.of("name", name), 201));
    }

    /** A CONNECTED phone with an approved template "hola_agente" and a channel on it: [phoneNumber, channelValue, phoneId]. */
    private String[] sendingPhone(WebTestClient c) throws InterruptedException {
        long n = unique();
        String waba = "wa" + n;
        // The template is registered on the stub first so that, once the phone syncs, the template
        // catalog can pick it up for this phone.
        meta.post().uri("/v21.0/" + waba + "/message_templates").header("Authorization", "Bearer t")
                .bodyValue(Map.of("name", "hola_agente", "category", "UTILITY", "language", "es",
                        "components", List.of(Map.of("type", "BODY", "text", "Hola"))))
                .retrieve().toBodilessEntity().block();
        // Display "+52 n" is later stored as digits, so the number returned below is "52" plus n.
        metaPhone(waba, "pa" + n, "+52 " + n, "CONNECTED", "GREEN", "TIER_1K");
        long phoneId = id(post(c, "/api/phones", Map.of("name", "Agents " + n, "phoneId", "pa" + n,
                "wabaId", waba, "departmentId", department(c, "Agents dept " + n)), 201));
        // Channels can only be created on a CONNECTED phone, so the background sync must finish
        // first.
        phoneWhen(c, phoneId, p -> "CONNECTED".equals(p.get("status")));
        // Waits up to about 20 s for the synced template row to read APPROVED. Quick sends name
        // this template, so they depend on it.
        for (int i = 0; i < 100 && !"APPROVED".equals(sql("SELECT status FROM t_template_catalog "
                + "WHERE business_phone_id = $1 AND name = 'hola_agente'", phoneId)); i++) {
            Thread.sleep(200);
        }
        post(c, "/api/channels", Map.of("channel", "WEB", "value", "agents-" + n, "businessPhoneId", phoneId), 201);
        // Index 0 is the digits-only number that the by-phone and agent routes take. Index 1 is
        // the channel value quick sends use, and index 2 is the phone's database id.
        return new String[] {"52" + n, "agents-" + n, String.valueOf(phoneId)};
    }

    private static void quickSend(WebTestClient c, String channel, String to) {
        // Sends the approved template to one number through the channel value. The answer must
        // report SENT, which is also what makes the token user an agent.
        assertThat(post(c, "/api/campaigns/quick-send", Map.of("phone", to, "countryCode", "EC",
                "templateName", "hola_agente", "canal", channel), 201)).containsEntry("status", "SENT");
    }

    // ── departments ─────────────────────────────────────────────────────────────────────────

    @Test
    void departmentsAreCreatedListedReadRenamedAndDeleted() {
        WebTestClient c = user("dept-user");
        long n = unique();
        long first = id(post(c, "/api/departments", Map.of("name", "Ventas " + n, "description", "Equipo"), 201));
        long second = department(c, "Cobranzas " + n);

        // Page size 1000 keeps both new names on one page even with departments left by other
        // tests.
        Map<String, Object> page = call(c.get().uri("/api/departments?page=1&size=1000"), 200);
        assertThat((List<Map<String, Object>>) page.get("content")).extracting(d -> d.get("name"))
                .contains("Ventas " + n, "Cobranzas " + n);
        assertThat(call(c.get().uri("/api/departments/" + first), 200))
                .containsEntry("name", "Ventas " + n).containsEntry("description", "Equipo").containsEntry("status", "ACTIVE");

        assertThat(put(c, "/api/departments/" + first, Map.of("name", "Ventas norte " + n), 200))
                .containsEntry("name", "Ventas norte " + n).containsEntry("description", "Equipo");
        // The delete is soft: the API answers 404 afterwards, while the row stays with status
        // DELETED.
        c.delete().uri("/api/departments/" + second).exchange().expectStatus().isNoContent();
        call(c.get().uri("/api/departments/" + second), 404);
        assertThat(sql("SELECT status FROM t_department WHERE id = $1", second)).isEqualTo("DELETED");

        // Validation errors come back as code VALIDATION_ERROR with a message of the form "field:
        // text".
        assertThat(post(c, "/api/departments", Map.of("name", ""), 400))
                .containsEntry("code", "VALIDATION_ERROR")
                .containsEntry("message", "name: El nombre del departamento es obligatorio");
    }

    @Test
    void departmentRulesOnNamesAndOnDeletingOneWithPhones() {
        WebTestClient c = user("dept-user");
        long n = unique();
        long dept = department(c, "Soporte " + n);

        // Names clash regardless of case: "SOPORTE n" is refused with 409 while "Soporte n" is
        // live.
        assertThat(post(c, "/api/departments", Map.of("name", "SOPORTE " + n), 409).get("message"))
                .isEqualTo("Ya existe un departamento con el nombre 'SOPORTE " + n + "'");
        // A name that is only blanks is refused with 400 on update.
        assertThat(put(c, "/api/departments/" + dept, Map.of("name", "  "), 400).get("message"))
                .isEqualTo("El nombre del departamento no puede estar vacío");
        put(c, "/api/departments/987654321", Map.of("name", "x" + n), 404);

        long phone = id(post(c, "/api/phones", Map.of("name", "Sin WABA " + n, "departmentId", dept), 201));
        // A department that still has a live phone cannot be deleted, and the message gives the
        // phone count, here 1.
        assertThat(call(c.delete().uri("/api/departments/" + dept), 409).get("message").toString())
                .startsWith("No se puede eliminar el departamento porque tiene 1 teléfono");
        c.delete().uri("/api/phones/" + phone).exchange().expectStatus().isNoContent();
        // The second delete of the same department still answers 204, while an unknown id answers
        // 404.
        c.delete().uri("/api/departments/" + dept).exchange().expectStatus().isNoContent();
        c.delete().uri("/api/departments/" + dept).exchange().expectStatus().isNoContent();
        call(c.delete().uri("/api/departments/987654321"), 404);
        // a deleted department's name is free again
        department(c, "Soporte " + n);
    }

    // ── business phones and the Meta sync ───────────────────────────────────────────────────

    @Test
    void aPhoneWithAWabaShowsWhatMetaReportsAndIsListedUpdatedAndDeleted() throws InterruptedException {
        WebTestClient c = user("phone-user");
        long n = unique();
        long dept = department(c, "Telefonía " + n);
        // RED quality is expected to map to healthStatus UNHEALTHY and TIER_10K to dailyLimit
        // 10000.
        metaPhone("w" + n, "p" + n, "+51 " + n, "CONNECTED", "RED", "TIER_10K");

        long phone = id(post(c, "/api/phones", Map.of("name", "Línea " + n, "phoneId", "p" + n, "wabaId", "w" + n,
                "departmentId", dept), 201));
        // The phone is created with both phone id and WABA id, so the sync starts on its own after
        // creation.
        Map<String, Object> synced = phoneWhen(c, phone, p -> "CONNECTED".equals(p.get("status")));
        assertThat(synced).containsEntry("status", "CONNECTED").containsEntry("healthStatus", "UNHEALTHY")
                .containsEntry("messagingLimitTier", "TIER_10K").containsEntry("dailyLimit", 10000)
                .containsEntry("phoneNumber", "51" + n).containsEntry("verifiedName", "Verified w" + n);
        // The sync also fills app_id, which the phone JSON does not show, so it is checked in the
        // table.
        assertThat(sql("SELECT app_id FROM t_business_phone WHERE id = $1", phone)).isNotNull();

        // Listing by department name finds exactly this phone, as each department name is unique
        // to the run.
        Map<String, Object> byDept = call(c.get().uri("/api/phones/by-department?departmentName=Telefonía " + n), 200);
        assertThat((List<Map<String, Object>>) byDept.get("content")).singleElement()
                .satisfies(p -> assertThat(p).containsEntry("id", (int) phone).containsEntry("status", "CONNECTED"));
        // a number written in digits only is found by number
        assertThat(call(c.get().uri("/api/phones/51" + n), 200)).containsEntry("id", (int) phone);

        assertThat(put(c, "/api/phones/" + phone, Map.of("name", "Línea central " + n, "description", "Principal"), 200))
                .containsEntry("name", "Línea central " + n).containsEntry("description", "Principal")
                .containsEntry("status", "CONNECTED");
        c.delete().uri("/api/phones/" + phone).exchange().expectStatus().isNoContent();
        // Unlike departments, a deleted phone can still be read by id, with status DELETED, but it
        // drops out of the department listing.
        assertThat(call(c.get().uri("/api/phones/" + phone), 200)).containsEntry("status", "DELETED");
        assertThat((List<?>) call(c.get().uri("/api/phones/by-department?departmentName=Telefonía " + n), 200)
                .get("content")).isEmpty();
    }

    @Test
    void theSyncFillsPhonesWithOnlyAWabaMarksRefusedOnesAndRerunsOnNewCredentials() throws InterruptedException {
        WebTestClient c = user("phone-user");
        long n = unique();
        long dept = department(c, "Sync " + n);

        // only a WABA: nothing at create, the hourly scheduler takes the number Meta reports
        metaPhone("ws" + n, "ps" + n, "+53 " + n, "CONNECTED", "GREEN", "TIER_250");
        // With only a WABA id nothing is synced at creation. syncAll then takes the phone id Meta
        // reports and stores it, as the phone_id check shows.
        long onlyWaba = id(post(c, "/api/phones", Map.of("name", "Solo WABA " + n, "wabaId", "ws" + n,
                "departmentId", dept), 201));
        templateSyncScheduler.syncAll();
        // GREEN maps to HEALTHY and TIER_250 to a daily limit of 250.
        assertThat(phoneWhen(c, onlyWaba, p -> "CONNECTED".equals(p.get("status"))))
                .containsEntry("healthStatus", "HEALTHY").containsEntry("dailyLimit", 250)
                .containsEntry("phoneNumber", "53" + n);
        assertThat(sql("SELECT phone_id FROM t_business_phone WHERE id = $1", onlyWaba)).isEqualTo("ps" + n);

        // a token Meta refuses: the phone is put out of service with Meta's answer
        long refused = id(post(c, "/api/phones", Map.of("name", "Rechazado " + n, "phoneId", "pr" + n,
                "wabaId", "wr" + n, "apiToken", " ", "departmentId", dept), 201));
        // A blank API token leads the stub to refuse the sync. The phone becomes INACTIVE and
        // UNHEALTHY, with Meta's 401 kept as lastErrorCode.
        assertThat(phoneWhen(c, refused, p -> "INACTIVE".equals(p.get("status"))))
                .containsEntry("healthStatus", "UNHEALTHY").containsEntry("lastErrorCode", "401");

        // new credentials on update: synced again, the WABA's other number now says FLAGGED
        metaPhone("wn" + n, "pr" + n, "+54 " + n, "FLAGGED", "YELLOW", "TIER_1K");
        // Changing the WABA id and token on update starts a fresh sync, after which the phone
        // takes Meta's FLAGGED status and the TIER_1K limit of 1000.
        put(c, "/api/phones/" + refused, Map.of("wabaId", "wn" + n, "apiToken", "good-token"), 200);
        assertThat(phoneWhen(c, refused, p -> "FLAGGED".equals(p.get("status"))))
                .containsEntry("healthStatus", "UNHEALTHY").containsEntry("dailyLimit", 1000);

        // WABA ids are unique among live phones; a phone that is not there is a 404
        assertThat(post(c, "/api/phones", Map.of("name", "Copia " + n, "wabaId", "ws" + n, "departmentId", dept), 400)
                .get("message").toString()).startsWith("El WABA ID 'ws" + n + "' ya está registrado");
        call(c.get().uri("/api/phones/987654321"), 404);
        // Moving a phone to an unknown department answers 404.
        put(c, "/api/phones/" + onlyWaba, Map.of("departmentId", 987654321), 404);
        c.delete().uri("/api/phones/" + onlyWaba).exchange().expectStatus().isNoContent();
        c.delete().uri("/api/phones/" + refused).exchange().expectStatus().isNoContent();
    }

    @Test
    void thePhoneSyncRecoversAnInactivePhoneAndLeavesADeletedOneDeleted() throws InterruptedException {
        WebTestClient c = user("phone-user");
        long n = unique();
        long dept = department(c, "Resync " + n);
        metaPhone("wi" + n, "pi" + n, "+55 " + n, "CONNECTED", "GREEN", "TIER_250");
        metaPhone("wd" + n, "pd" + n, "+56 " + n, "CONNECTED", "GREEN", "TIER_250");
        long inactive = id(post(c, "/api/phones", Map.of("name", "Inactivo " + n, "phoneId", "pi" + n,
                "wabaId", "wi" + n, "departmentId", dept), 201));
        long deleted = id(post(c, "/api/phones", Map.of("name", "Borrado " + n, "phoneId", "pd" + n,
                "wabaId", "wd" + n, "departmentId", dept), 201));
        phoneWhen(c, inactive, p -> "CONNECTED".equals(p.get("status")));
        phoneWhen(c, deleted, p -> "CONNECTED".equals(p.get("status")));
        // The status is forced to INACTIVE in the table, bypassing the API, to test that the sync
        // can recover it.
        db.sql("UPDATE t_business_phone SET status = 'INACTIVE' WHERE id = $1").bind(0, inactive).then().block();
        c.delete().uri("/api/phones/" + deleted).exchange().expectStatus().isNoContent();

        // One sync pass must return the inactive phone to CONNECTED and must leave the
        // soft-deleted phone DELETED, though Meta still reports its number as CONNECTED.
        metaSyncService.syncPhoneNumbers().block();
        assertThat(sql("SELECT status FROM t_business_phone WHERE id = $1", inactive)).isEqualTo("CONNECTED");
        assertThat(sql("SELECT status FROM t_business_phone WHERE id = $1", deleted)).isEqualTo("DELETED");
        c.delete().uri("/api/phones/" + inactive).exchange().expectStatus().isNoContent();
    }

    // ── channels ────────────────────────────────────────────────────────────────────────────

    @Test
    void channelsAreCreatedReadByIdPhoneAndValueUpdatedAndDeleted() throws InterruptedException {
        WebTestClient c = user("channel-user");
        String[] phone = sendingPhone(c);
        long n = unique();

        long channel = id(post(c, "/api/channels", Map.of("channel", "CAMPAIGN", "value", "cv" + n,
                "businessPhoneId", Long.parseLong(phone[2])), 201));
        assertThat(call(c.get().uri("/api/channels/" + channel), 200)).containsEntry("value", "cv" + n)
                .containsEntry("status", "ACTIVE");
        // By-phone lookup takes the digits-only number, not the database id.
        assertThat((List<Map<String, Object>>) call(c.get().uri("/api/channels/by-phone/" + phone[0]), 200)
                .get("content")).extracting(ch -> ch.get("value")).contains("cv" + n);
        assertThat(call(c.get().uri("/api/channels/value/cv" + n), 200)).containsEntry("id", (int) channel);

        assertThat(put(c, "/api/channels/" + channel, Map.of("channel", "CAMPAIGN", "value", "cv2-" + n,
                "businessPhoneId", Long.parseLong(phone[2])), 200)).containsEntry("value", "cv2-" + n);
        assertThat(call(c.get().uri("/api/channels/value/cv2-" + n), 200)).containsEntry("id", (int) channel);
        // After the update the old value no longer resolves, so lookups by value follow the
        // current value only.
        call(c.get().uri("/api/channels/value/cv" + n), 404);

        c.delete().uri("/api/channels/" + channel).exchange().expectStatus().isNoContent();
        call(c.get().uri("/api/channels/" + channel), 404);
        // Deleting an already deleted channel still answers 204.
        c.delete().uri("/api/channels/" + channel).exchange().expectStatus().isNoContent();
    }

    @Test
    void channelReadsComeFromTheRedisCacheUntilAChannelChanges() throws InterruptedException {
        WebTestClient c = user("channel-user");
        String[] phone = sendingPhone(c);
        long phoneId = Long.parseLong(phone[2]);
        long n = unique();
        long channel = id(post(c, "/api/channels", Map.of("channel", "CACHED", "value", "cc" + n,
                "businessPhoneId", phoneId), 201));

        call(c.get().uri("/api/channels/" + channel), 200);
        call(c.get().uri("/api/channels/value/cc" + n), 200);
        // The row is changed directly in the table, so only a read that reaches the database would
        // see the new name.
        sql("UPDATE t_channel SET channel = 'CHANGED BEHIND' WHERE id = $1", channel);
        // both reads are hits: the stored value comes back from Redis, not from the table
        assertThat(call(c.get().uri("/api/channels/" + channel), 200)).containsEntry("channel", "CACHED");
        assertThat(call(c.get().uri("/api/channels/value/cc" + n), 200)).containsEntry("channel", "CACHED");

        // a write empties the cache; a value that prints like a cached id is not mistaken for it
        long lookalike = id(post(c, "/api/channels", Map.of("channel", "LOOKALIKE", "value", String.valueOf(channel),
                "businessPhoneId", phoneId), 201));
        assertThat(call(c.get().uri("/api/channels/" + channel), 200)).containsEntry("channel", "CHANGED BEHIND");
        // The value lookup must return the new channel, not the channel whose id prints the same.
        assertThat(call(c.get().uri("/api/channels/value/" + channel), 200)).containsEntry("id", (int) lookalike);
    }

    @Test
    void channelRulesOnValuesAndPhones() throws InterruptedException {
        WebTestClient c = user("channel-user");
        String[] phone = sendingPhone(c);
        long n = unique();
        long notConnected = id(post(c, "/api/phones", Map.of("name", "Sin Meta " + n,
                "departmentId", department(c, "Canales " + n)), 201));

        // phone[1] is the channel sendingPhone already created, so reusing its value is a 409.
        assertThat(post(c, "/api/channels", Map.of("channel", "DUP", "value", phone[1],
                "businessPhoneId", Long.parseLong(phone[2])), 409).get("message"))
                .isEqualTo("Ya existe un canal con el valor: " + phone[1]);
        // The target phone must be CONNECTED; a phone without Meta data is refused with 400.
        assertThat(post(c, "/api/channels", Map.of("channel", "X", "value", "nc" + n,
                "businessPhoneId", notConnected), 400).get("message").toString()).contains("no está CONNECTED");
        // An unknown phone id is a 400 here, not a 404.
        assertThat(post(c, "/api/channels", Map.of("channel", "X", "value", "np" + n,
                "businessPhoneId", 987654321), 400).get("message").toString()).contains("no existe o fue eliminado");

        long other = id(post(c, "/api/channels", Map.of("channel", "OTHER", "value", "ot" + n,
                "businessPhoneId", Long.parseLong(phone[2])), 201));
        // On update the clash message says "otro" (another), as the channel's own value is not
        // counted as a clash.
        assertThat(put(c, "/api/channels/" + other, Map.of("channel", "OTHER", "value", phone[1],
                "businessPhoneId", Long.parseLong(phone[2])), 409).get("message"))
                .isEqualTo("Ya existe otro canal con el valor: " + phone[1]);
        put(c, "/api/channels/" + other, Map.of("channel", "OTHER", "value", "ot" + n, "businessPhoneId", notConnected), 400);
        // A number that no registered phone has gives 404.
        call(c.get().uri("/api/channels/by-phone/000" + n), 404);
        call(c.delete().uri("/api/channels/987654321"), 404);
    }

    // ── agents ──────────────────────────────────────────────────────────────────────────────

    @Test
    void agentsComeFromTheTokenUserAndAreListedReadAndDeleted() throws InterruptedException {
        WebTestClient setup = user("agent-admin");
        String[] phone = sendingPhone(setup);
        String username = "agent" + unique();
        WebTestClient c = user(username);

        // before any send the limits are the defaults of a user who is no agent yet
        Map<String, Object> limits = call(c.get().uri("/api/agents/me/limits?phoneNumber=" + phone[0]), 200);
        // Before any send the user has no agent row, so agentId is null while the username still
        // comes from the token.
        assertThat(limits).containsEntry("agentId", null).containsEntry("username", username);

        // The first send creates the agent for the token user.
        quickSend(c, phone[1], "0991234567");
        limits = call(c.get().uri("/api/agents/me/limits?phoneNumber=" + phone[0]), 200);
        long agent = ((Number) limits.get("agentId")).longValue();
        // One individual send counts against an instant individual limit of 100, leaving 99.
        assertThat(limits).extracting("instant").extracting("individual")
                .isEqualTo(Map.of("max", 100, "used", 1, "remaining", 99));

        // Email and preferred username come from the token of the sign-in stub.
        assertThat(list(c.get().uri("/api/agents?phoneNumber=" + phone[0]))).singleElement()
                .satisfies(a -> assertThat(a).containsEntry("id", (int) agent).containsEntry("preferredUsername", username)
                        .containsEntry("email", username + "@example.com").containsEntry("currentDailyIndividual", 1));
        assertThat(call(c.get().uri("/api/agents/" + agent + "?phoneNumber=" + phone[0]), 200))
                .containsEntry("businessPhoneId", Integer.parseInt(phone[2]));

        // Deleting an agent removes it from reads by id and from the phone's agent list.
        c.delete().uri("/api/agents/" + agent + "?phoneNumber=" + phone[0]).exchange().expectStatus().isNoContent();
        call(c.get().uri("/api/agents/" + agent + "?phoneNumber=" + phone[0]), 404);
        assertThat(list(c.get().uri("/api/agents?phoneNumber=" + phone[0]))).isEmpty();
    }

    @Test
    void anAgentsDailyHistoryAndChannelBreakdownFillOnceCampaignsAreSent() throws InterruptedException {
        WebTestClient setup = user("agent-admin");
        String[] phone = sendingPhone(setup);
        WebTestClient c = user("agent" + unique());
        quickSend(c, phone[1], "0991234567");
        long agent = ((Number) call(c.get().uri("/api/agents/me/limits?phoneNumber=" + phone[0]), 200)
                .get("agentId")).longValue();
        String base = "/api/agents/" + agent;

        // The breakdown groups today's sends by channel; the channel made by sendingPhone has type
        // WEB.
        assertThat(list(c.get().uri(base + "/channel-breakdown?phoneNumber=" + phone[0]))).singleElement()
                .satisfies(b -> assertThat(b).containsEntry("channelName", "WEB").containsEntry("totalMessages", 1)
                        .containsEntry("campaignCount", 1).containsEntry("summaryDate", LocalDate.now().toString()));
        // History holds only closed days, so it stays empty on the day of the first send.
        assertThat(list(c.get().uri(base + "/daily-history?phoneNumber=" + phone[0]))).isEmpty();

        // the next day's first send keeps yesterday's figures in the history
        sql("UPDATE t_agent SET last_reset_date = CURRENT_DATE - 1 WHERE id = $1", agent);
        quickSend(c, phone[1], "0991234568");
        String yesterday = LocalDate.now().minusDays(1).toString();
        assertThat(list(c.get().uri(base + "/daily-history?phoneNumber=" + phone[0]))).singleElement()
                .satisfies(h -> assertThat(h).containsEntry("summaryDate", yesterday)
                        .containsEntry("individualSent", 1).containsEntry("totalSent", 1));
        // The from and to bounds are inclusive, as yesterday to yesterday returns its one row.
        assertThat(list(c.get().uri(base + "/daily-history?phoneNumber=" + phone[0]
                + "&from=" + yesterday + "&to=" + yesterday))).hasSize(1);
        assertThat(list(c.get().uri(base + "/daily-history?phoneNumber=" + phone[0]
                + "&from=2020-01-01&to=2020-01-31"))).isEmpty();
        // The breakdown now counts both sends, two messages over two campaigns.
        assertThat(list(c.get().uri(base + "/channel-breakdown?phoneNumber=" + phone[0]))).singleElement()
                .satisfies(b -> assertThat(b).containsEntry("totalMessages", 2).containsEntry("campaignCount", 2));
    }

    @Test
    void agentsAreOnlyReachedThroughTheirOwnPhone() throws InterruptedException {
        WebTestClient setup = user("agent-admin");
        String[] phone = sendingPhone(setup);
        String[] otherPhone = sendingPhone(setup);
        WebTestClient c = user("agent" + unique());
        quickSend(c, phone[1], "0991234567");
        long agent = ((Number) call(c.get().uri("/api/agents/me/limits?phoneNumber=" + phone[0]), 200)
                .get("agentId")).longValue();

        for (String path : List.of("", "/daily-history", "/channel-breakdown")) {
            // Every agent read through another phone's number is refused with 403 and the same
            // message.
            assertThat(call(c.get().uri("/api/agents/" + agent + path + "?phoneNumber=" + otherPhone[0]), 403)
                    .get("message")).isEqualTo("El agente no pertenece al número indicado");
        }
        call(c.delete().uri("/api/agents/" + agent + "?phoneNumber=" + otherPhone[0]), 403);
        // A number that matches no phone is a 404 naming that number, checked before any agent
        // lookup.
        assertThat(call(c.get().uri("/api/agents?phoneNumber=000" + agent), 404).get("message"))
                .isEqualTo("No se encontró el teléfono: 000" + agent);
        call(c.get().uri("/api/agents/me/limits?phoneNumber=000" + agent), 404);
        call(c.get().uri("/api/agents/987654321?phoneNumber=" + phone[0]), 404);
        // The agent belongs only to the phone it sent through, so the other phone lists no agents.
        assertThat(list(c.get().uri("/api/agents?phoneNumber=" + otherPhone[0]))).isEmpty();
    }
}
