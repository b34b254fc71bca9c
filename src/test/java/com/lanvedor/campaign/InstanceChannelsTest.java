/*
 * Tests the instance notice route, the instance list and the channels routes, checking
 * t_business_phone and channels rows with sql after each call. One test starts a second copy of
 * the application with its notify URL pointing at this server's port, so that the notices it sends
 * at start and at close land here. The other tests post notices directly through client, without a
 * user. They also check that /instance/list admits only CAMPANAS_META and /channels only
 * SUPERADMIN.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The older routes /instance and /channels, and the phone notice that server.LifecycleService posts
 * at start and at shut-down.
 */
class InstanceChannelsTest extends ApiTestSupport {

    /**
     * This server's random port, used to build the second instance's notify URL.
     */
    @LocalServerPort
    int port;

    private static String unique() {
        return String.valueOf(System.nanoTime());
    }

    /**
     * Returns a HashMap so a test can remove a field. phoneNumber is "519" plus the last eight
     * digits of phoneId, so "77123456789012" gives "51956789012".
     */
    private Map<String, Object> notice(String phoneId, String basePath, boolean online) {
        Map<String, Object> body = new HashMap<>();
        body.put("phoneName", "inst-" + phoneId);
        body.put("phoneNumber", "519" + phoneId.substring(phoneId.length() - 8));
        body.put("phoneBusinessId", "waba-" + phoneId);
        body.put("phoneId", phoneId);
        body.put("active", true);
        body.put("online", online);
        body.put("basePath", basePath);
        return body;
    }

    /** "true", "false" or "null" for the phone's row; null when there is no row. */
    private Object online(String phoneId) {
        return sql("SELECT COALESCE(online::text, 'null') FROM t_business_phone WHERE phone_id = $1", phoneId);
    }

    /**
     * A second instance of the service, whose registration.notify.url is this one's
     * /instance/notify-registration: its start-up notice sets its phone row online, and closing it
     * (@PreDestroy) sets the row offline.
     */
    @Test
    void startUpAndShutDownNoticesTurnThePhoneRowOnlineThenOffline() throws Exception {
        String phoneId = "77" + unique();
        // server.port=0 picks a free port. whatsapp.phone.id sets the phone id that the second
        // instance announces.
        ConfigurableApplicationContext other = new SpringApplicationBuilder(CampaignApplication.class)
                .run("--server.port=0", "--whatsapp.phone.id=" + phoneId,
                        "--registration.notify.url=http://localhost:" + port + "/instance/notify-registration");
        try {
            // The start-up notice may land after run() returns, so the test polls for up to 20
            // seconds in 200 ms steps before asserting.
            long until = System.currentTimeMillis() + 20_000;
            while (!"true".equals(online(phoneId)) && System.currentTimeMillis() < until) {
                Thread.sleep(200);
            }
            assertThat(online(phoneId)).isEqualTo("true");
            // phone_name "campaign-local" is supplied by the second instance itself, not by the
            // test.
            assertThat(sql("SELECT phone_name FROM t_business_phone WHERE phone_id = $1", phoneId))
                    .isEqualTo("campaign-local");
        } finally {
            // Closing inside finally shuts the second context down even when an assertion fails.
            // The close is also what sends the shut-down notice.
            other.close();
        }
        // The row is offline as soon as close() returns. A count of 1 shows the shut-down notice
        // updated the row rather than adding one.
        assertThat(online(phoneId)).isEqualTo("false");
        assertThat(sql("SELECT COUNT(*) FROM t_business_phone WHERE phone_id = $1", phoneId)).isEqualTo(1L);
    }

    @Test
    void instanceListShowsNoticedInstancesToTheCampanasMetaRoleOnly() {
        String phoneId = "78" + unique();
        String basePath = "/inst-" + phoneId;
        client.post().uri("/instance/notify-registration").bodyValue(notice(phoneId, basePath, true))
                .exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.message").isEqualTo("Business phone saved or updated successfully");

        // The entry is found by its basePath. The list contains no entry with a null basePath.
        as("inst-user", "CAMPANAS_META").get().uri("/instance/list").exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.data[?(@.basePath == '" + basePath + "')].phoneName").isEqualTo("inst-" + phoneId)
                .jsonPath("$.data[?(@.basePath == '" + basePath + "')].online").isEqualTo(true)
                .jsonPath("$.data[?(@.basePath == null)]").isEmpty();

        // Without CAMPANAS_META the user gets 403, including with SUPERADMIN. Without any user the
        // request gets 401.
        as("inst-user").get().uri("/instance/list").exchange().expectStatus().isForbidden();
        as("inst-user", "SUPERADMIN").get().uri("/instance/list").exchange().expectStatus().isForbidden();
        client.get().uri("/instance/list").exchange().expectStatus().isUnauthorized();
    }

    /** A known phoneId updates its row (no second row); a notice without phoneId is refused. */
    @Test
    void noticeUpdatesTheRowOfItsPhoneIdAndNeedsAPhoneId() {
        String phoneId = "79" + unique();
        client.post().uri("/instance/notify-registration").bodyValue(notice(phoneId, "/a-" + phoneId, true))
                .exchange().expectStatus().isOk();
        Object id = sql("SELECT id FROM t_business_phone WHERE phone_id = $1", phoneId);

        // The second notice for the same phoneId keeps the same row id but takes the new basePath
        // and online=false.
        client.post().uri("/instance/notify-registration").bodyValue(notice(phoneId, "/b-" + phoneId, false))
                .exchange().expectStatus().isOk();
        assertThat(sql("SELECT COUNT(*) FROM t_business_phone WHERE phone_id = $1", phoneId)).isEqualTo(1L);
        assertThat(sql("SELECT id FROM t_business_phone WHERE phone_id = $1", phoneId)).isEqualTo(id);
        assertThat(sql("SELECT base_path FROM t_business_phone WHERE phone_id = $1", phoneId)).isEqualTo("/b-" + phoneId);
        assertThat(online(phoneId)).isEqualTo("false");

        Map<String, Object> missing = notice(phoneId, "/c-" + phoneId, true);
        missing.remove("phoneId");
        // Without phoneId the notice is refused with 400, and no row is written under its
        // basePath.
        client.post().uri("/instance/notify-registration").bodyValue(missing)
                .exchange().expectStatus().isBadRequest();
        assertThat(sql("SELECT COUNT(*) FROM t_business_phone WHERE base_path = $1", "/c-" + phoneId)).isEqualTo(0L);
    }

    @Test
    void channelsAreCreatedAndListedBySuperadmin() {
        String channel = "ch-" + unique();
        // A successful POST answers 200 with an empty body.
        as("chan-user", "SUPERADMIN").post().uri("/channels")
                .bodyValue(Map.of("channel", channel, "value", "v-" + channel))
                .exchange().expectStatus().isOk().expectBody().isEmpty();
        assertThat(sql("SELECT value FROM channels WHERE channel = $1", channel)).isEqualTo("v-" + channel);

        as("chan-user", "SUPERADMIN").get().uri("/channels").exchange()
                .expectStatus().isOk()
                .expectBody().jsonPath("$.data[?(@.channel == '" + channel + "')].value").isEqualTo("v-" + channel);
    }

    @Test
    void channelsAreRefusedWithoutSuperadmin() {
        String channel = "ch-" + unique();
        // CAMPANAS_META alone is refused for both listing and creating. A count of 0 confirms the
        // refused POST wrote nothing.
        as("chan-user", "CAMPANAS_META").get().uri("/channels").exchange().expectStatus().isForbidden();
        as("chan-user", "CAMPANAS_META").post().uri("/channels").bodyValue(Map.of("channel", channel, "value", "x"))
                .exchange().expectStatus().isForbidden();
        assertThat(sql("SELECT COUNT(*) FROM channels WHERE channel = $1", channel)).isEqualTo(0L);
    }
}
