/*
 * Exercises the template catalog API end to end against a running application and the Meta server
 * at META, which this test seeds and inspects through its /_stub routes. Most tests share one
 * setup path: phone() registers a number on Meta, creates a department and a business phone, and
 * waits until the application has synced that phone. Templates are then created, listed,
 * configured, updated and deleted over HTTP. The tests check results three ways: API responses,
 * direct SQL on the catalog tables, and the requests Meta recorded. Names carry a nanoTime suffix
 * so tests can share one database and one Meta server without colliding.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvedor.campaign.scheduler.TemplateSyncScheduler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

/** Template catalog, templates on Meta, template assets and stored files. */
class TemplateCatalogTest extends ApiTestSupport {

    /**
     * Base64 image used as the upload payload in the stored-file and header-media tests.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * Injected so a test can call syncAll() directly instead of waiting for the hourly trigger.
     */
    @Autowired
    TemplateSyncScheduler templateSyncScheduler;

    /**
     * Every task registry in the context, searched to find the cron registration of the template
     * sync.
     */
    @Autowired
    List<ScheduledTaskHolder> taskHolders;

    /**
     * Client for the Meta server, used only for its /_stub routes and for creating a template
     * outside the application.
     */
    private final WebClient meta = WebClient.create(META);

    /** A business phone registered through /api/phones, synced with the Meta stand-in. */
    record Phone(long id, String number, String waba) { }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    private static long unique() {
        // Keeps the last twelve digits of the clock so names and numbers stay short; for example
        // 1234567890123456 becomes 567890123456. Uniqueness between two calls depends on the clock
        // having advanced.
        return System.nanoTime() % 1_000_000_000_000L;
    }

    private WebTestClient user() {
        // The long timeout covers routes that call Meta before answering, such as create, sync and
        // upload.
        return as("template-user").mutate().responseTimeout(Duration.ofSeconds(60)).build();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(WebTestClient.RequestHeadersSpec<?> spec, int status) {
        // Fails the test unless the status matches exactly, then parses the JSON body as a map; a
        // response without a body gives null.
        return spec.exchange().expectStatus().isEqualTo(status).expectBody(Map.class).returnResult().getResponseBody();
    }

    private static long id(Map<String, Object> body) {
        // JSON numbers come back as Integer or Long depending on size, so the value is read
        // through Number.
        return ((Number) body.get("id")).longValue();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> content(Map<String, Object> page) {
        // Paged list responses carry their rows under "content".
        return (List<Map<String, Object>>) page.get("content");
    }

    private static List<Object> names(Map<String, Object> page) {
        // Used with containsExactly, so the order of the listed rows is part of what is checked.
        return content(page).stream().map(t -> t.get("name")).toList();
    }

    /**
     * Reads once, then re-reads every 200 ms up to 150 more times, roughly 30 seconds in all. It
     * returns the last value even if done never held, so callers must assert on the result
     * themselves.
     */
    private static <T> T until(Supplier<T> read, java.util.function.Predicate<T> done) throws InterruptedException {
        T value = read.get();
        for (int i = 0; i < 150 && !done.test(value); i++) {
            Thread.sleep(200);
            value = read.get();
        }
        return value;
    }

    /** A department and a phone whose WABA the Meta stand-in reports with a unique number. */
    private Phone phone(WebTestClient c) throws InterruptedException {
        // n feeds the WABA id, the phone id (the WABA plus "1"), the display number and the
        // department name, so each call yields a phone no other test uses.
        long n = unique();
        String waba = "5" + n;
        meta.post().uri("/_stub/phone_numbers").bodyValue(Map.of("waba_id", waba, "id", waba + "1",
                "display_phone_number", "+52 " + n, "status", "CONNECTED")).retrieve().toBodilessEntity().block();
        // The department must exist first because the phone request references its id.
        long dep = id(call(c.post().uri("/api/departments").bodyValue(Map.of("name", "tpl-dep-" + n)), 201));
        long phoneId = id(call(c.post().uri("/api/phones").bodyValue(
                Map.of("name", "tpl-" + n, "wabaId", waba, "phoneId", waba + "1", "departmentId", dep)), 201));
        // The phone sync runs after the 201, so this waits until app_id is filled in. The
        // image-upload test later reads that column to find the upload path.
        Object synced = until(() -> sql("SELECT COUNT(*) FROM t_business_phone WHERE id = $1 AND app_id IS NOT NULL",
                phoneId), v -> ((Number) v).intValue() == 1);
        assertThat(((Number) synced).intValue()).as("sync of the new phone").isEqualTo(1);
        // The number is the display number without "+" and the space. Routes that take phoneNumber
        // look the phone up by this form.
        return new Phone(phoneId, "52" + n, waba);
    }

    private static Map<String, Object> textTemplate(String name, String body) {
        // Marketing template with a TEXT header, one body variable with an example value, and a
        // footer. The header and footer let later assertions see them disappear or filter on them.
        return Map.of("name", name, "category", "MARKETING", "language", "es",
                "headerFormat", "TEXT", "headerText", "Hola", "bodyText", body,
                "variableExamples", Map.of("1", "Ana"), "footerText", "Pie de prueba");
    }

    private List<Map<String, Object>> metaRequests(String path, String method) {
        // Returns the requests Meta recorded for a path and method, so tests can count the
        // outbound calls the application made.
        return meta.get().uri(b -> b.path("/_stub/requests").queryParam("path", path).queryParam("method", method).build())
                .retrieve().bodyToMono(new ParameterizedTypeReference<List<Map<String, Object>>>() { }).block();
    }

    private Map<String, Object> catalogEntry(WebTestClient c, Phone p, String name) {
        // The name filter matches case-insensitively on a fragment (see listFiltersAndPaging), so
        // the first row is the right one only because test names carry a unique suffix. Returns
        // null when nothing matches.
        List<Map<String, Object>> found = content(call(c.get().uri("/api/templates?businessPhoneId=" + p.id()
                + "&name=" + name), 200));
        return found.isEmpty() ? null : found.get(0);
    }

    // ── jobs ────────────────────────────────────────────────────────────────────────────────

    @Test
    void textTemplateIsCreatedSyncedConfiguredUpdatedAndDeleted() throws Exception {
        WebTestClient c = user();
        Phone p = phone(c);
        String name = "txt_" + unique();

        Map<String, Object> created = call(c.post().uri("/api/templates?phoneNumber=" + p.number())
                .bodyValue(textTemplate(name, "Hola {{1}}, tenemos una oferta.")), 201);
        // Creation answers with Meta's own id and its initial PENDING status, not with the catalog
        // row.
        assertThat(created.get("status")).isEqualTo("PENDING");
        String metaId = (String) created.get("id");

        // The catalog row only shows APPROVED and the Meta id after an explicit sync for this
        // phone.
        call(c.post().uri("/api/templates/sync/" + p.id()), 204);
        Map<String, Object> entry = catalogEntry(c, p, name);
        assertThat(entry).containsEntry("metaId", metaId).containsEntry("status", "APPROVED");
        long id = id(entry);

        Map<String, Object> config = call(c.put().uri("/api/templates/" + id + "/config")
                .bodyValue(Map.of("requiresResponseDefault", true, "storeResponseDefault", true,
                        "responseConditionDefault", "CONFIRMA")), 200);
        assertThat(config).containsEntry("requiresResponseDefault", true).containsEntry("storeResponseDefault", true)
                .containsEntry("responseConditionDefault", "CONFIRMA");
        // The location answer still holds requiresResponseDefault=true, which shows the location
        // update keeps the config set just before.
        Map<String, Object> located = call(c.put().uri("/api/templates/" + id + "/location")
                .bodyValue(Map.of("headerLocationLat", "19.43", "headerLocationLon", "-99.13",
                        "headerLocationName", "Centro", "headerLocationAddress", "Calle 1")), 200);
        assertThat(located).containsEntry("headerLocationName", "Centro").containsEntry("requiresResponseDefault", true);

        // This update omits every header field, so after the next sync the stored components must
        // have no HEADER at all.
        Map<String, Object> update = Map.of("name", name, "category", "MARKETING", "language", "es",
                "bodyText", "Hola {{1}}, nueva oferta.", "variableExamples", Map.of("1", "Ana"));
        call(c.put().uri("/api/templates/" + id).bodyValue(update), 200);
        // Exactly one POST must go to the template's own Meta id, meaning the edit went to the
        // existing template rather than creating a new one.
        assertThat(metaRequests(metaId, "POST")).hasSize(1);
        call(c.post().uri("/api/templates/sync/" + p.id()), 204);
        assertThat(call(c.get().uri("/api/templates/" + id), 200).get("components").toString())
                .contains("nueva oferta").doesNotContain("HEADER");

        // Deleting through /meta sends a DELETE by name to the WABA. The catalog row is then
        // hidden from GET (404) but kept with status DELETED.
        call(c.delete().uri("/api/templates/" + id + "/meta"), 204);
        assertThat(metaRequests(p.waba() + "/message_templates?name=" + name, "DELETE")).hasSize(1);
        call(c.get().uri("/api/templates/" + id), 404);
        assertThat(sql("SELECT status FROM t_template_catalog WHERE id = $1", id)).isEqualTo("DELETED");
    }

    @Test
    void imageHeaderTemplateIsCreatedFromAStoredFileHandle() throws Exception {
        WebTestClient c = user();
        Phone p = phone(c);
        String name = "img_" + unique();

        // Saved without phoneNumber or templateName, so the file is only stored and returned with
        // a public URL.
        Map<String, Object> stored = call(c.post().uri("/api/stored-file/save")
                .bodyValue(Map.of("base64", PNG, "contentType", "image/png")), 200);
        String fileUrl = (String) stored.get("fileUrl");
        assertThat(fileUrl).startsWith("http://localhost:8093/");

        String appId = (String) sql("SELECT app_id FROM t_business_phone WHERE id = $1", p.id());
        // Counting upload requests before the create lets the check hold even if earlier requests
        // went to the same app path.
        int sessionsBefore = metaRequests(appId + "/uploads", "POST").size();
        Map<String, Object> created = call(c.post().uri("/api/templates?phoneNumber=" + p.number())
                .bodyValue(Map.of("name", name, "category", "MARKETING", "language", "es", "headerFormat", "IMAGE",
                        "headerMediaUrl", fileUrl, "bodyText", "Mira la oferta de hoy")), 201);
        List<Map<String, Object>> sessions = metaRequests(appId + "/uploads", "POST");
        assertThat(sessions).hasSize(sessionsBefore + 1);
        // The new upload session's path must carry the stored file's byte length and content type.
        assertThat(sessions.get(sessionsBefore).get("path").toString()).contains("file_length=70", "file_type=image/png");

        Map<String, Object> entry = content(call(c.get().uri("/api/templates?businessPhoneId=" + p.id()
                + "&headerType=image"), 200)).get(0);
        assertThat(entry).containsEntry("name", name).containsEntry("metaId", created.get("id"))
                .containsEntry("status", "APPROVED");
        // The created template's header refers to the handle returned by the upload session rather
        // than to the file URL.
        assertThat(entry.get("components").toString()).contains("header_handle=[4::");

        call(c.delete().uri("/api/templates/" + id(entry) + "/meta"), 204);
        assertThat(metaRequests(p.waba() + "/message_templates?name=" + name, "DELETE")).hasSize(1);
        assertThat(catalogEntry(c, p, name)).isNull();
    }

    @Test
    void aNameTheValidatorRefusesIsAnsweredWithItsMessage() {
        // phoneNumber=0 does not exist, yet the answer is 400, not 404: field validation runs
        // before the phone lookup, which answers 404 in the structured-rules test.
        Map<String, Object> error = call(user().post().uri("/api/templates?phoneNumber=0")
                .bodyValue(Map.of("name", " ", "category", "MARKETING", "language", "es", "bodyText", "Hola")), 400);
        assertThat(error).containsEntry("code", "VALIDATION_ERROR")
                .containsEntry("message", "name: El nombre de la plantilla es obligatorio");
    }

    @Test
    void aSyncForAnUnknownPhoneIsRefused() {
        Map<String, Object> error = call(user().post().uri("/api/templates/sync/987654321098"), 404);
        // An unknown phone id is refused with 404 and a message naming the id, before any call to
        // Meta.
        assertThat(error.get("message")).isEqualTo("Teléfono no encontrado con ID: 987654321098");
    }

    @Test
    void theAssetRoutesReturnAndDeleteTheStoredAsset() throws Exception {
        WebTestClient c = user();
        Phone p = phone(c);
        String name = "asset_" + unique();
        String metaId = (String) call(c.post().uri("/api/templates?phoneNumber=" + p.number())
                .bodyValue(textTemplate(name, "Hola {{1}}, mira el archivo.")), 201).get("id");
        long catalogId = id(catalogEntry(c, p, name));

        // Sending templateName together with phoneNumber attaches the stored file to that phone's
        // catalog entry as its HEADER_MEDIA_LINK asset.
        Map<String, Object> stored = call(c.post().uri("/api/stored-file/save?phoneNumber=" + p.number())
                .bodyValue(Map.of("id", name, "base64", PNG, "contentType", "image/png", "templateName", name)), 200);
        // The catalog id is small enough to come back as Integer, hence the int cast for the map
        // comparison.
        assertThat(stored).containsEntry("templateCatalogId", (int) catalogId).containsEntry("assetKey", "HEADER_MEDIA_LINK");
        long assetId = ((Number) stored.get("assetId")).longValue();

        Map<String, Object> byCatalog = call(c.get().uri("/api/campaigns/templates/" + catalogId + "/asset"), 200);
        // The asset can be fetched by catalog id here and by Meta id just below, and both give the
        // same asset.
        assertThat(byCatalog).containsEntry("id", (int) assetId).containsEntry("fileUrl", stored.get("fileUrl"))
                .containsEntry("status", "ACTIVE");
        assertThat(call(c.get().uri("/api/campaigns/templates/meta/" + metaId + "/asset"), 200))
                .containsEntry("id", (int) assetId);

        // another number's template of the same name gets its own asset
        Phone other = phone(c);
        // A template with the same name on a second phone gets its own asset, while the first
        // template's asset stays unchanged. Assets are keyed by phone and name, not by name alone.
        call(c.post().uri("/api/templates?phoneNumber=" + other.number()).bodyValue(textTemplate(name, "Hola {{1}}.")), 201);
        Map<String, Object> otherStored = call(c.post().uri("/api/stored-file/save?phoneNumber=" + other.number())
                .bodyValue(Map.of("id", name + "-b", "base64", PNG, "contentType", "image/png", "templateName", name)), 200);
        assertThat(otherStored.get("assetId")).isNotEqualTo((int) assetId);
        assertThat(call(c.get().uri("/api/campaigns/templates/" + catalogId + "/asset"), 200))
                .containsEntry("id", (int) assetId).containsEntry("fileUrl", stored.get("fileUrl"));

        call(c.delete().uri("/api/campaigns/assets/" + assetId), 204);
        // Once the asset is deleted, the lookup answers 200 with an empty body rather than 404.
        // Deleting it again answers 404.
        c.get().uri("/api/campaigns/templates/" + catalogId + "/asset").exchange()
                .expectStatus().isOk().expectBody().isEmpty();
        call(c.delete().uri("/api/campaigns/assets/" + assetId), 404);
    }

    @Test
    void campaignTemplateRoutesCreateListUpdateConfigureAndDelete() throws Exception {
        WebTestClient c = user();
        Phone p = phone(c);
        Phone other = phone(c);
        String name = "camp_" + unique();
        Map<String, Object> form = Map.of("name", name, "category", "UTILITY", "language", "es",
                "bodyText", "Su pedido {{1}} fue enviado hoy", "variableExamples", Map.of("1", "123"),
                "requiresResponseDefault", true, "idempotencyKey", "key-" + name);

        call(c.post().uri("/api/campaigns/templates?phoneNumber=" + p.number()).bodyValue(form), 200);
        // Repeating the same form with the same idempotencyKey is answered with
        // idempotencyHit=true instead of creating a second template.
        assertThat(call(c.post().uri("/api/campaigns/templates?phoneNumber=" + p.number()).bodyValue(form), 200))
                .containsEntry("idempotencyHit", true);
        // The phone is new, so its only listed template is the one just created.
        Map<String, Object> listed = content(call(c.get().uri("/api/campaigns/templates?phoneNumber=" + p.number()), 200)).get(0);
        assertThat(listed).containsEntry("name", name).containsEntry("status", "APPROVED")
                .containsEntry("requiresResponseDefault", true);
        long id = id(listed);

        // The update through the campaign route also carries storeResponseDefault, and the stored
        // template shows it next to the new body text.
        call(c.put().uri("/api/campaigns/templates/" + id + "?phoneNumber=" + p.number()).bodyValue(Map.of("name", name,
                "category", "UTILITY", "language", "es", "bodyText", "Su pedido {{1}} va en camino",
                "variableExamples", Map.of("1", "123"), "storeResponseDefault", true)), 200);
        Map<String, Object> updated = call(c.get().uri("/api/templates/" + id), 200);
        assertThat(updated.get("components").toString()).contains("va en camino");
        assertThat(updated).containsEntry("storeResponseDefault", true);

        assertThat(call(c.put().uri("/api/campaigns/templates/" + id + "/config?phoneNumber=" + p.number())
                .bodyValue(Map.of("requiresResponseDefault", false)), 200)).containsEntry("requiresResponseDefault", false);
        // Changing config with another phone's number is refused with 403, so a template can only
        // be configured through the phone that owns it.
        call(c.put().uri("/api/campaigns/templates/" + id + "/config?phoneNumber=" + other.number())
                .bodyValue(Map.of("requiresResponseDefault", true)), 403);

        // Deleting by name on this route answers 200, keeps the row as DELETED, and sends one
        // DELETE to Meta.
        call(c.delete().uri("/api/campaigns/templates/" + name + "?phoneNumber=" + p.number()), 200);
        assertThat(sql("SELECT status FROM t_template_catalog WHERE id = $1", id)).isEqualTo("DELETED");
        assertThat(metaRequests(p.waba() + "/message_templates?name=" + name, "DELETE")).hasSize(1);
    }

    @Test
    void theHourlySchedulerSyncsTemplatesMadeOnMeta() throws Exception {
        // Finds the registered cron task whose description names syncAll, which shows the method
        // is scheduled and not just present.
        CronTask task = taskHolders.stream().flatMap(h -> h.getScheduledTasks().stream())
                .map(t -> t.getTask()).filter(t -> t instanceof CronTask)
                .map(t -> (CronTask) t).filter(t -> t.toString().contains("TemplateSyncScheduler.syncAll"))
                .findFirst().orElseThrow();
        // Six-field Spring cron: second 0, minute 0, every hour.
        assertThat(task.getExpression()).isEqualTo("0 0 * * * *");

        WebTestClient c = user();
        Phone p = phone(c);
        String name = "sched_" + unique();
        // Created directly on Meta, so the application only learns of it through a sync.
        meta.post().uri("/v21.0/" + p.waba() + "/message_templates").header("Authorization", "Bearer t")
                .bodyValue(Map.of("name", name, "category", "UTILITY", "language", "en_US",
                        "components", List.of(Map.of("type", "BODY", "text", "Made on Meta"))))
                .retrieve().toBodilessEntity().block();

        templateSyncScheduler.syncAll();
        // Polled because the sync's catalog writes may finish after syncAll returns.
        Map<String, Object> entry = until(() -> catalogEntry(c, p, name), e -> e != null);
        assertThat(entry).containsEntry("language", "en_US").containsEntry("status", "APPROVED");
    }

    // ── rules the jobs rest on ──────────────────────────────────────────────────────────────

    @Test
    void listFiltersAndPaging() throws Exception {
        WebTestClient c = user();
        Phone p = phone(c);
        String prefix = "flt_" + unique();
        call(c.post().uri("/api/templates?phoneNumber=" + p.number()).bodyValue(textTemplate(prefix + "_a", "Hola {{1}}, uno.")), 201);
        call(c.post().uri("/api/templates?phoneNumber=" + p.number()).bodyValue(Map.of("name", prefix + "_b",
                "category", "UTILITY", "language", "es", "bodyText", "Aviso sin variables")), 201);
        String base = "/api/templates?businessPhoneId=" + p.id();

        // The name filter ignores case and matches both names by their shared prefix. The rows
        // come back in creation order.
        assertThat(names(call(c.get().uri(base + "&name=" + prefix.toUpperCase()), 200)))
                .containsExactly(prefix + "_a", prefix + "_b");
        // Filter values are accepted in lower case, as with status=approved below.
        assertThat(names(call(c.get().uri(base + "&category=utility"), 200))).containsExactly(prefix + "_b");
        assertThat(names(call(c.get().uri(base + "&headerType=TEXT"), 200))).containsExactly(prefix + "_a");
        assertThat(names(call(c.get().uri(base + "&status=approved&category=MARKETING"), 200))).containsExactly(prefix + "_a");

        // Pages start at 1, so page 2 with size 1 holds the second template, and the pagination
        // counters are 1-based.
        Map<String, Object> second = call(c.get().uri(base + "&page=2&size=1"), 200);
        assertThat(names(second)).containsExactly(prefix + "_b");
        assertThat(second.get("pagination").toString()).contains("current_page=2", "total_pages=2", "total_count=2",
                "from=2", "to=2", "has_next_page=false", "has_prev_page=true");

        long id = id(catalogEntry(c, p, prefix + "_b"));
        call(c.delete().uri("/api/templates/" + id), 204);
        // Deleting an already deleted template still answers 204.
        call(c.delete().uri("/api/templates/" + id), 204);
        // Deleted rows are left out of the default list and only appear when status=deleted is
        // asked for. Config changes on them answer 404.
        assertThat(names(call(c.get().uri(base), 200))).containsExactly(prefix + "_a");
        assertThat(names(call(c.get().uri(base + "&status=deleted"), 200))).containsExactly(prefix + "_b");
        call(c.put().uri("/api/templates/" + id + "/config").bodyValue(Map.of("language", "en")), 404);
    }

    @Test
    void structuredRulesAndMetaRefusalsAreAnsweredBeforeOrFromMeta() throws Exception {
        WebTestClient c = user();
        Phone p = phone(c);
        String uri = "/api/templates?phoneNumber=" + p.number();
        Map<String, Object> twoHeaderVars = Map.of("name", "hdr_" + unique(), "category", "MARKETING", "language", "es",
                "headerText", "Hola {{1}} y {{2}}", "bodyText", "Texto");
        // Header, footer and button rules are checked locally; the assertion after them shows none
        // of these requests reached Meta.
        assertThat(call(c.post().uri(uri).bodyValue(twoHeaderVars), 400).get("message"))
                .isEqualTo("El header únicamente puede llevar un {{}}");
        assertThat(call(c.post().uri(uri).bodyValue(Map.of("name", "ftr_" + unique(), "category", "MARKETING",
                "language", "es", "bodyText", "Texto", "footerText", "Pie {{1}}")), 400).get("message"))
                .isEqualTo("El footer no puede llevar ningún {{}}");
        assertThat(call(c.post().uri(uri).bodyValue(Map.of("name", "btn_" + unique(), "category", "MARKETING",
                "language", "es", "bodyText", "Texto", "buttons", List.of(
                        Map.of("type", "PHONE_NUMBER", "text", "Uno", "phone_number", "+5215500000001"),
                        Map.of("type", "PHONE_NUMBER", "text", "Dos", "phone_number", "+5215500000002")))), 400)
                .get("message")).isEqualTo("Máximo un botón de tipo llamada por número de teléfono permitido");
        assertThat(metaRequests(p.waba() + "/message_templates", "POST")).isEmpty();

        // "Bad Name" passes local validation but Meta rejects it, and the refusal is passed on as
        // 400 with error "Meta API Error" and Meta's message.
        Map<String, Object> refused = call(c.post().uri(uri).bodyValue(Map.of("name", "Bad Name", "category", "MARKETING",
                "language", "es", "bodyText", "Texto")), 400);
        assertThat(refused).containsEntry("error", "Meta API Error");
        assertThat(refused.get("message").toString()).contains("may only hold lower-case letters");

        call(c.post().uri("/api/templates?phoneNumber=0").bodyValue(textTemplate("x_" + unique(), "Hola {{1}}, x.")), 404);
        // Marking the phone INACTIVE in the database makes the next sync fail with 400, naming the
        // state.
        sql("UPDATE t_business_phone SET status = 'INACTIVE' WHERE id = $1", p.id());
        assertThat(call(c.post().uri("/api/templates/sync/" + p.id()), 400).get("message").toString())
                .contains("no está operativo (estado: INACTIVE)");
    }

    @Test
    void storedFilesNeedAnIdAndAPhoneForATemplateAndVideosAreReencoded() throws Exception {
        WebTestClient c = user();
        // With templateName present, id is checked first and phoneNumber second, as the two
        // messages show.
        assertThat(call(c.post().uri("/api/stored-file/save").bodyValue(
                Map.of("base64", PNG, "contentType", "image/png", "templateName", "t")), 400).get("message"))
                .isEqualTo("El campo 'id' es obligatorio cuando se envía templateName");
        assertThat(call(c.post().uri("/api/stored-file/save").bodyValue(
                Map.of("id", "f" + unique(), "base64", PNG, "contentType", "image/png", "templateName", "t")), 400)
                .get("message")).isEqualTo("phoneNumber es obligatorio cuando se envía templateName");

        Path avi = Files.createTempFile("clip", ".avi");
        // Builds a short AVI clip with ffmpeg's lavfi colour source, so ffmpeg must be on the
        // PATH. The wait must end with exit code 0.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "color=c=red:s=64x48:d=0.2", "-c:v", "mpeg4", "-f", "avi", avi.toString()).start();
        assertThat(ffmpeg.waitFor()).isZero();
        Map<String, Object> stored = call(c.post().uri("/api/stored-file/save").bodyValue(Map.of("base64",
                Base64.getEncoder().encodeToString(Files.readAllBytes(avi)), "contentType", "video/x-msvideo",
                "folder", "videos")), 200);
        assertThat(stored).containsEntry("folder", "videos");
        byte[] kept = WebClient.create().get().uri((String) stored.get("fileUrl")).retrieve().bodyToMono(byte[].class).block();
        // In the returned file, bytes 4 to 11 read "ftypisom" and it holds an "avc1" track,
        // meaning the AVI upload was stored as H.264 in an MP4 container.
        assertThat(new String(kept, 4, 8)).isEqualTo("ftypisom");
        assertThat(new String(kept)).contains("avc1");
        Files.delete(avi);
    }
}
