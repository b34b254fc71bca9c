/*
 * Handles inbound webhook calls and the subscription handshake. handleWebhook parses the raw body
 * and saves it as a raw log. It then walks entry → changes → value and resolves the business phone
 * from each value's phone_number_id. When that phone has an app secret, an HMAC-SHA256 signature
 * over the untouched raw body must match, or the value is dropped. Status items update campaign
 * details by message id. Message items then ensure the client exists and mark the contact's
 * sending as responded. Flow replies are also persisted as a FlowResponse linked, where
 * resolvable, to the campaign detail and a flow id.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.lanvedor.campaign.client.meta.service.services.MetaWebhookService;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.FlowResponse;
import com.lanvedor.campaign.entity.MetaRawLog;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.FlowResponseRepository;
import com.lanvedor.campaign.repository.MetaRawLogRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.utils.JsonUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class MetaWebhookServiceImpl implements MetaWebhookService {

    private final CampaignDetailService campaignDetailService;
    private final BusinessPhoneService businessPhoneService;
    private final MetaRawLogRepository rawLogRepository;
    private final FlowResponseRepository flowResponseRepository;
    private final CampaignRepository campaignRepository;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final ClientService clientService;

    /**
     * Any exception thrown while the pipeline is being built, including a parse failure, is turned
     * into "ERROR". Errors raised later, while the pipeline runs, are only logged in
     * processWebhook and still reach the caller as an error signal rather than as "ERROR".
     */
    @Override
    public Mono<String> handleWebhook(String rawPayload, String signature) {
        // Only whether the signature header exists is logged, never its value.
        log.info("Received Meta Webhook (Signature: {})", signature != null ? "present" : "absent");
        try {
            JsonNode payload = JsonUtils.readTree(rawPayload);
            return processWebhook(payload, rawPayload, signature)
                    .thenReturn("OK");
        } catch (Exception e) {
            log.error("Failed to parse Meta webhook payload: {}", e.getMessage());
            return Mono.just("ERROR");
        }
    }

    @Override
    public Mono<ResponseEntity<String>> verifyWebhook(String verifyToken, String challenge) {
        log.info("Verifying Meta Webhook (token: {})", verifyToken != null ? "present" : "absent");
        // A phone owning the token means the challenge is echoed with 200. No match falls through
        // to a 403 with an empty body.
        return businessPhoneService.findByVerifyToken(verifyToken)
                .map(phone -> ResponseEntity.ok(challenge))
                .defaultIfEmpty(ResponseEntity.status(403).build());
    }

    /**
     * The raw log is written first, and entries are subscribed only after that save completes. A
     * failed save therefore stops all processing and surfaces through doOnError.
     */
    private Mono<Void> processWebhook(JsonNode payload, String rawPayload, String signature) {
        return saveRawLog(payload)
                .then(processEntries(payload, rawPayload, signature))
                .doOnError(e -> log.error("Error processing Meta webhook: {}", e.getMessage()));
    }

    private Mono<Void> saveRawLog(JsonNode payload) {
        MetaRawLog rawEntity = MetaRawLog.builder()
                .requestPayload(payload)
                .source("META-WEBHOOK")
                .build();
        // The saved entity is discarded; only completion matters to the chain.
        return rawLogRepository.save(rawEntity).then();
    }

    private Mono<Void> processEntries(JsonNode payload, String rawPayload, String signature) {
        // path() returns a missing node instead of null, so an absent "entry" fails isArray and
        // completes empty rather than throwing.
        JsonNode entries = payload.path("entry");
        if (!entries.isArray()) {
            return Mono.empty();
        }

        // flatMap subscribes to the entries concurrently, so work for different entries, and
        // different changes below, may interleave in any order.
        return Flux.fromIterable(entries)
                .flatMap(entry -> processChanges(entry, rawPayload, signature))
                .then();
    }

    private Mono<Void> processChanges(JsonNode entry, String rawPayload, String signature) {
        JsonNode changes = entry.path("changes");
        if (!changes.isArray()) {
            return Mono.empty();
        }

        return Flux.fromIterable(changes)
                .flatMap(change -> processValue(change.path("value"), rawPayload, signature))
                .then();
    }

    private Mono<Void> processValue(JsonNode value, String rawPayload, String signature) {
        String phoneId = value.path("metadata").path("phone_number_id").asText();
        
        // An unknown phone id leaves findByPhoneId empty. The whole value, statuses and messages
        // alike, is then skipped without any log line.
        return businessPhoneService.findByPhoneId(phoneId)
            .flatMap(phone -> {
                // ─── Verificación de Firma (HMAC-SHA256) ───────────────────
                if (phone.getAppSecret() != null && !phone.getAppSecret().isBlank()) {
                    if (!verifySignature(rawPayload, signature, phone.getAppSecret())) {
                        log.warn("⚠️ [WEBHOOK] Firma inválida para el teléfono {}. Evento ignorado.",
                                phone.getPhoneNumber());
                        return Mono.empty();
                    }
                }

                Long businessPhoneId = phone.getId();

                // Process Statuses
                JsonNode statuses = value.path("statuses");
                Mono<Void> statusMono = Mono.empty();
                if (statuses.isArray()) {
                    statusMono = Flux.fromIterable(statuses)
                        .flatMap(status -> {
                            String messageId = status.path("id").asText();
                            // Upper-cased before storage, so "delivered" becomes "DELIVERED".
                            String state = status.path("status").asText().toUpperCase();
                            JsonNode errors = status.path("errors");
                            String errorCode = null;
                            String errorDesc = null;
                            // Only the first error's code and message are forwarded. asText(null)
                            // yields null for a missing field instead of text.
                            if (errors.isArray() && errors.size() > 0) {
                                errorCode = errors.get(0).path("code").asText(null);
                                errorDesc = errors.get(0).path("message").asText(null);
                            }
                            // The full status node is passed along as well, and completion of each
                            // update is all that is awaited.
                            return campaignDetailService.updateStatusByMessageId(messageId, state, errorCode, errorDesc, status)
                                .then();
                        })
                        .then();
                }

                // Process Messages (Responses / Flows)
                JsonNode messages = value.path("messages");
                Mono<Void> msgMono = Mono.empty();
                if (messages.isArray()) {
                    msgMono = Flux.fromIterable(messages)
                        .flatMap(message -> {
                            String from = message.path("from").asText();
                            
                            // Extraer nickname del contacto (perfil de WhatsApp)
                            JsonNode contacts = value.path("contacts");
                            String nick = null;
                            if (contacts.isArray() && contacts.size() > 0) {
                                nick = contacts.get(0).path("profile").path("name").asText(null);
                            }
                            String finalNick = nick;

                            // Detectar respuesta de Flow (nfm_reply)
                            boolean isFlowReply = "interactive".equalsIgnoreCase(message.path("type").asText())
                                    && "nfm_reply".equalsIgnoreCase(message.path("interactive").path("type").asText());

                            if (isFlowReply) {
                                // then() starts the flow-reply work after client creation
                                // completes, whether or not it emitted a client.
                                return clientService.ensureClientExists(businessPhoneId, from, finalNick)
                                        .then(processFlowReply(message, from, businessPhoneId));
                            }

                            // Respuesta de texto normal
                            String text = message.path("text").path("body").asText();
                            // Here flatMap is used instead. If ensureClientExists completes empty,
                            // the reply is not marked as responded.
                            return clientService.ensureClientExists(businessPhoneId, from, finalNick)
                                    .flatMap(client -> campaignDetailService.markAsRespondedByPhone(from, text, businessPhoneId)
                                            .then());
                        })
                        .then();
                }

                // Within one value, every status update finishes before any message is handled.
                return statusMono.then(msgMono);
            });
    }

    /**
     * Procesa un mensaje con interactive.nfm_reply (respuesta de Flow WhatsApp):
     * 1. Parsea interactive.nfm_reply.response_json
     * 2. Extrae flow_token, name, y todos los campos de respuesta
     * 3. Marca el envío del contacto como respondido
     * 4. Persiste un registro de FlowResponse
     */
    private Mono<Void> processFlowReply(JsonNode message, String from, Long businessPhoneId) {
        JsonNode nfmReply = message.path("interactive").path("nfm_reply");

        // Extraer el JSON de respuesta del flow
        String responseJsonRaw = nfmReply.path("response_json").asText(null);
        String flowName = nfmReply.path("name").asText(null);

        // Extraer el wamid del mensaje
        String wamid = message.path("id").asText(null);

        // Parsear response_json si existe
        JsonNode parsed = responseJsonRaw != null ? JsonUtils.readTree(responseJsonRaw) : null;
        // A missing response_json leaves parsed null and also logs this warning.
        if (parsed == null) {
            log.warn("⚠️ [WEBHOOK-FLOW] No se pudo parsear response_json del nfm_reply de {}: {}", from, responseJsonRaw);
        }
        // Falling back to an empty object keeps the later path() lookups null-free; flowToken then
        // becomes null.
        JsonNode responseJson = parsed != null ? parsed : JsonNodeFactory.instance.objectNode();

        String flowToken = responseJson.path("flow_token").asText(null);

        // Marcar el envío como respondido
        return campaignDetailService.markAsRespondedByPhone(from, responseJsonRaw, businessPhoneId)
                .flatMap(detail ->
                        // Intentar resolver flowId desde la campaña asociada
                        resolveFlowId(detail)
                        .flatMap(flowId ->
                            saveFlowResponse(businessPhoneId, from, flowToken, flowName,
                                    responseJson, wamid, detail.getId(), flowId))
                        .switchIfEmpty(
                            saveFlowResponse(businessPhoneId, from, flowToken, flowName,
                                    responseJson, wamid, detail.getId(), null))
                )
                .switchIfEmpty(
                        Mono.defer(() ->
                            saveFlowResponse(businessPhoneId, from, flowToken, flowName,
                                    responseJson, wamid, null, null))
                )
                .then();
    }

    /**
     * Intenta resolver el flowId desde la campaña asociada al envío.
     * Usa el template de la campaña para obtener el flowId.
     */
    private Mono<Long> resolveFlowId(CampaignDetail detail) {
        // Each link in detail → campaign → template catalog → flow id may be absent. Any missing
        // link completes empty, which makes the caller save without a flow id.
        if (detail.getCampaignId() == null) {
            return Mono.empty();
        }
        return campaignRepository.findById(detail.getCampaignId())
            .flatMap(campaign -> {
                if (campaign.getTemplateCatalogId() != null) {
                    return templateCatalogRepository.findById(campaign.getTemplateCatalogId());
                }
                return Mono.<com.lanvedor.campaign.entity.TemplateCatalog>empty();
            })
            .flatMap(template -> {
                if (template.getFlowId() != null) {
                    return Mono.just(template.getFlowId());
                }
                return Mono.<Long>empty();
            });
    }

    /**
     * Guarda un registro de respuesta de Flow.
     */
    private Mono<FlowResponse> saveFlowResponse(Long businessPhoneId, String from,
                                                 String flowToken, String flowName,
                                                 JsonNode responseJson, String wamid,
                                                 Long campaignDetailId, Long flowId) {
        FlowResponse flowResponse = FlowResponse.builder()
                .businessPhoneId(businessPhoneId)
                .campaignDetailId(campaignDetailId)
                .flowId(flowId)
                .contactPhone(from)
                .flowToken(flowToken)
                .flowName(flowName)
                .responseJson(responseJson)
                .wamid(wamid)
                .build();

        // doOnError only logs, so a save failure still propagates up to processWebhook.
        return flowResponseRepository.save(flowResponse)
                .doOnSuccess(saved -> log.info(
                        "💾 [WEBHOOK-FLOW] Respuesta de flow guardada (id={}, contacto={}, flowId={})",
                        saved.getId(), from, flowId))
                .doOnError(e -> log.error(
                        "❌ [WEBHOOK-FLOW] Error guardando respuesta de flow para {}: {}",
                        from, e.getMessage()));
    }

    /**
     * Valida la cabecera X-Hub-Signature-256 contra el App Secret del teléfono.
     *
     * @param rawPayload El cuerpo original de la petición (sin modificar)
     * @param signature  El valor de la cabecera "sha256=<hex>"
     * @param appSecret  El secreto de la aplicación de Meta
     * @return true si la firma es válida, false en cualquier otro caso
     */
    private boolean verifySignature(String rawPayload, String signature, String appSecret) {
        // A missing header, or one without the "sha256=" prefix, fails before any hashing.
        if (signature == null || !signature.startsWith("sha256=")) {
            log.warn("⚠️ [WEBHOOK] Cabecera X-Hub-Signature-256 ausente o malformada.");
            return false;
        }
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            javax.crypto.spec.SecretKeySpec secretKey = new javax.crypto.spec.SecretKeySpec(
                    appSecret.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKey);
            byte[] hash = mac.doFinal(rawPayload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // HexFormat.of() produces lowercase hex, and the comparison is exact. A header with
            // uppercase hex digits therefore never matches.
            String expected = "sha256=" + java.util.HexFormat.of().formatHex(hash);
            return expected.equals(signature);
        } catch (Exception e) {
            log.error("❌ [WEBHOOK] Error verificando firma: {}", e.getMessage());
            return false;
        }
    }
}
