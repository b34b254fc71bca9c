/*
 * Receives webhook callbacks from the messaging API, answers the subscription handshake, and turns
 * each event into campaign and client updates. handleWebhook parses the raw text. processWebhook
 * then stores the whole payload as a raw log and only afterwards walks entry, then changes, then
 * value. For each value, phone_number_id selects the configured business phone. If that phone has
 * an app secret, the HMAC signature of the raw text must match before anything is done. Status
 * updates in a value are applied first; then incoming messages create the client if needed and
 * mark the campaign detail as responded. verifyWebhook stands apart and only checks the token
 * against stored phones.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.service.services.MetaWebhookService;
import com.lanvedor.campaign.entity.MetaRawLog;
import com.lanvedor.campaign.repository.MetaRawLogRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de webhooks de Meta.
 * Maneja la verificación del webhook y el procesamiento de eventos (status y mensajes).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MetaWebhookServiceImpl implements MetaWebhookService {

    private final CampaignDetailService campaignDetailService;
    private final BusinessPhoneService businessPhoneService;
    /**
     * Holds the unmodified payload of every parsed webhook, saved before any event handling.
     */
    private final MetaRawLogRepository rawLogRepository;
    private final ClientService clientService;

    @Override
    public Mono<String> handleWebhook(String rawPayload, String signature) {
        // Only whether a signature header arrived is logged, not its value.
        log.info("Received Meta Webhook (Signature: {})", signature != null ? "present" : "absent");
        try {
            // Any exception thrown while parsing or assembling the pipeline lands in the catch and
            // yields ERROR without touching the raw log. Errors emitted later by the returned Mono
            // are not caught here; they are logged in processWebhook and reach the caller.
            JsonNode payload = JsonUtils.readTree(rawPayload);
            // The raw text travels alongside the parsed tree because the HMAC must be computed
            // over the exact received bytes, and re-serializing the tree could change spacing or
            // key order.
            return processWebhook(payload, rawPayload, signature).thenReturn("OK");
        } catch (Exception e) {
            log.error("Failed to parse Meta webhook payload: {}", e.getMessage());
            return Mono.just("ERROR");
        }
    }

    /**
     * Verifica el webhook buscando un teléfono configurado con ese token.
     */
    @Override
    public Mono<ResponseEntity<String>> verifyWebhook(String verifyToken, String challenge) {
        log.info("Verifying Meta Webhook");

        // One stored phone with this token is enough, and the challenge is echoed back unchanged
        // with 200. No match completes empty and becomes a 403 with an empty body.
        return businessPhoneService.findByVerifyToken(verifyToken)
                .map(phone -> ResponseEntity.ok(challenge))
                .defaultIfEmpty(ResponseEntity.status(403).build());
    }

    private Mono<Void> processWebhook(JsonNode payload, String rawPayload, String signature) {
        // The raw log save completes before processEntries is subscribed, so a failed save stops
        // all event handling. doOnError only logs and lets the error continue downstream.
        return saveRawLog(payload)
                .then(processEntries(payload, rawPayload, signature))
                .doOnError(e -> log.error("Error processing Meta webhook: {}", e.getMessage()));
    }

    private Mono<Void> saveRawLog(JsonNode payload) {
        MetaRawLog rawEntity = MetaRawLog.builder()
                .requestPayload(payload)
                .build();
        // then() drops the saved entity so only completion or failure is passed on.
        return rawLogRepository.save(rawEntity).then();
    }

    private Mono<Void> processEntries(JsonNode payload, String rawPayload, String signature) {
        // path never returns null: a missing entry gives a missing node, which is not an array, so
        // the payload counts as having no events.
        JsonNode entries = payload.path("entry");
        if (!entries.isArray()) return Mono.empty();

        // flatMap subscribes to each entry's work concurrently, so entries, and likewise changes,
        // statuses and messages below, may finish in any order.
        return Flux.fromIterable(entries)
                .flatMap(entry -> processChanges(entry, rawPayload, signature))
                .then();
    }

    private Mono<Void> processChanges(JsonNode entry, String rawPayload, String signature) {
        JsonNode changes = entry.path("changes");
        // An entry without a changes array contributes nothing.
        if (!changes.isArray()) return Mono.empty();

        return Flux.fromIterable(changes)
                .flatMap(change -> processValue(change.path("value"), rawPayload, signature))
                .then();
    }

    private Mono<Void> processValue(JsonNode value, String rawPayload, String signature) {
        // A value without metadata yields an empty phoneId string. If findByPhoneId finds no
        // phone, the whole value is skipped without any log.
        String phoneId = value.path("metadata").path("phone_number_id").asText();
        return businessPhoneService.findByPhoneId(phoneId)
                .flatMap(phone -> {
                    // [SEGURIDAD] Verificación de firma si existe un appSecret configurado
                    if (phone.getAppSecret() != null && !phone.getAppSecret().isBlank()) {
                        // Verification applies only to phones with a non-blank app secret. On
                        // mismatch only this value is dropped, while other values in the same
                        // payload, possibly for other phones, are still handled.
                        if (!verifySignature(rawPayload, signature, phone.getAppSecret())) {
                            log.warn("⚠️ [WEBHOOK] Firma inválida para el teléfono {}. Evento ignorado.", phone.getPhoneNumber());
                            return Mono.empty();
                        }
                    }
                    // The message branch passes the stored phone's id, not the phone_number_id
                    // from the payload, to the client and campaign services.
                    Long businessPhoneId = phone.getId();
                    // 1. Procesar Actualizaciones de Estado (Status)
                    JsonNode statuses = value.path("statuses");
                    Mono<Void> statusMono = Mono.empty();
                    if (statuses.isArray()) {
                        statusMono = Flux.fromIterable(statuses)
                                .flatMap(status -> {
                                    String messageId = status.path("id").asText();
                                    // Upper-casing normalises the status, e.g. delivered becomes
                                    // DELIVERED; a status node without this field becomes an empty
                                    // string.
                                    String newStatus = status.path("status").asText().toUpperCase();
                                    JsonNode errors = status.path("errors");
                                    String errorCode = null;
                                    String errorDescription = null;
                                    // Only the first error is used, and asText(null) leaves the
                                    // code or message null when that field is absent.
                                    if (errors.isArray() && errors.size() > 0) {
                                        errorCode = errors.get(0).path("code").asText(null);
                                        errorDescription = errors.get(0).path("message").asText(null);
                                    }
                                    // The whole status node is passed along in addition to the
                                    // extracted fields.
                                    return campaignDetailService.updateStatusByMessageId(
                                            messageId, newStatus, errorCode, errorDescription, status
                                    ).then();
                                }).then();
                    }

                    // 2. Procesar Mensajes recibidos (Respuestas)
                    JsonNode messages = value.path("messages");
                    Mono<Void> messageMono = Mono.empty();
                    if (messages.isArray()) {
                        messageMono = Flux.fromIterable(messages)
                                .flatMap(message -> {
                                    String from = message.path("from").asText();
                                    String body = message.path("text").path("body").asText();
                                    
                                    // ⚡ [AUTO-DISCOVER] Intentar obtener el nombre del contacto del webhook
                                    JsonNode contacts = value.path("contacts");
                                    String profileName = null;
                                    // The first contact's profile name is used for every message
                                    // in this value, whoever sent it; it stays null when no
                                    // contacts are present.
                                    if (contacts.isArray() && contacts.size() > 0) {
                                        profileName = contacts.get(0).path("profile").path("name").asText(null);
                                    }

                                    final String finalProfileName = profileName;
                                    // The client is ensured before the response is recorded. If
                                    // ensureClientExists completes empty, flatMap has nothing to
                                    // act on and the response is not marked.
                                    return clientService.ensureClientExists(businessPhoneId, from, finalProfileName)
                                            .flatMap(c -> campaignDetailService.markAsRespondedByPhone(from, body, businessPhoneId).then());
                                }).then();
                    }
                    
                    // Status updates finish before message handling starts. Both default to empty,
                    // so a value with neither array does nothing beyond the phone lookup.
                    return statusMono.then(messageMono);
                });
    }

    /**
     * Valida la firma X-Hub-Signature-256 proporcionada por Meta utilizando el appSecret.
     */
    private boolean verifySignature(String payload, String signature, String appSecret) {
        // Reached only when the phone has an app secret, so a missing header or one without the
        // sha256= prefix rejects the event.
        if (signature == null || !signature.startsWith("sha256=")) {
            log.warn("⚠️ [WEBHOOK] Cabecera X-Hub-Signature-256 ausente o malformada.");
            return false;
        }
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // The key is the app secret's UTF-8 bytes and the data is the raw payload's UTF-8
            // bytes. The 32-byte result becomes 64 lowercase hex digits, so a matching header is
            // 71 characters: sha256= plus those digits.
            byte[] hash = sha256_HMAC.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            String calculatedSignature = "sha256=" + HexFormat.of().formatHex(hash);
            // The comparison is case-sensitive, so a header carrying uppercase hex does not match.
            return calculatedSignature.equals(signature);
        } catch (Exception e) {
            // Any exception here is logged and counted as a failed check, so the event is dropped.
            log.error("❌ [WEBHOOK] Error verificando firma: {}", e.getMessage());
            return false;
        }
    }
}
