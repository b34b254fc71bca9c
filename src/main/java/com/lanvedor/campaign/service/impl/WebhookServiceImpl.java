/*
 * Handles one inbound webhook payload in three ordered stages: it normalises the raw object into a
 * UserResponse, then processes every message status in it, and only after all statuses finish does
 * it extract the user's message and forward it to ThinkAgent. Each status is matched to a campaign
 * through the message-id cache in RelationCampaignStated. It is then written as a CampaignStated
 * row and applied to the campaign detail, and a "read" status drops the cache entry. Once
 * ThinkAgent replies, three side jobs run together: ensuring the client exists and is cached,
 * re-caching it by number, and saving a USER history row. The history row is tagged with a
 * campaign when RelationCampaignHistory links the conversation to one. Redis-style caches and
 * reactive repositories are shared with ThinkAgentServiceImpl, which writes the matching TSA-side
 * history rows.
 */
package com.lanvedor.campaign.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.cache.ClientCacheService;
import com.lanvedor.campaign.cache.PhoneBuisnesIdCacheService;
import com.lanvedor.campaign.cache.RelationCampaignHistory;
import com.lanvedor.campaign.cache.RelationCampaignStated;
import com.lanvedor.campaign.data.ExtractData;
import com.lanvedor.campaign.data.UserResponse;
import com.lanvedor.campaign.entity.CampaignStated;
import com.lanvedor.campaign.entity.Client;
import com.lanvedor.campaign.entity.HistoryMessage;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.repository.CampaignStatedRepository;
import com.lanvedor.campaign.repository.ClientRepository;
import com.lanvedor.campaign.repository.HistoryMessageRepository;
import com.lanvedor.campaign.service.ThinkAgentService;
import com.lanvedor.campaign.service.WebhookService;
import com.lanvedor.campaign.utils.ResponseUtil;
import com.lanvedor.campaign.utils.ResponseUtilStated;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class WebhookServiceImpl implements WebhookService {

    private final ThinkAgentService thinkAgentService;
    private final ObjectMapper objectMapper;
    private final ResponseUtil responseUtil;
    private final ResponseUtilStated responseUtilStated;
    private final CampaignStatedRepository campaignStatedRepository;
    /**
     * Maps a WhatsApp message id to a campaign id stored as a string. It is filled elsewhere, read
     * here per status, and cleared once the message is read.
     */
    private final RelationCampaignStated relationCampaignStated;
    /**
     * Maps a conversation id (the user's phone) to a campaign id string. It decides whether a
     * history row gets a campaignId.
     */
    private final RelationCampaignHistory relationCampaignHistory;
    private final HistoryMessageRepository historyMessageRepository;
    private final CampaignDetailRepository campaignDetailRepository;

    private final ClientRepository clientRepository;
    /**
     * Maps a conversation id (phone number) to the client's database id as a string. This avoids
     * repeating the client lookup on every webhook.
     */
    private final ClientCacheService clientCacheService;
    /**
     * Cache from a business account id to the internal business phone id. It is consulted before
     * falling back to BusinessPhoneRepository when a new client must be created.
     */
    private final PhoneBuisnesIdCacheService phone_business_id;
    private final BusinessPhoneRepository businessPhoneRepository;


    /**
     * Procesa el webhook recibido desde un servicio externo (en este caso, WhatsApp u otra plataforma compatible).
     * Para cada estado (status) de mensaje recibido, se actualiza la campaña correspondiente y su historial.
     * Finalmente, se extrae el contenido del mensaje y se envía a ThinkAgent.
     *
     * @param userResponse Objeto que contiene la respuesta cruda del webhook.
     * @return Mono con respuesta HTTP 200 si se procesó correctamente.
     */
    @Override
    public Mono<ResponseEntity<?>> handleWebhook(Object userResponse) {
        log.info("📥 Evento recibido por webhook (THINKAGENT)");

        // Convertir el objeto recibido a UserResponse
        return convertToUserResponse(userResponse)
                .flatMap(userBody -> {
                    log.info("object webhook: {}", userBody);

                    // Obtener los estados de mensaje desde la respuesta
                    List<ExtractData> statuses = responseUtilStated.getStatuses(userBody);
                    // With an empty status list the Flux completes at once and the flow goes
                    // straight to message forwarding. A payload carrying only a message, and no
                    // statuses, therefore still reaches ThinkAgent.
                    log.info("wamid: {}", statuses);

                    // Procesar cada estado de mensaje recibido
                    return Flux.fromIterable(statuses)
                            .flatMap(status ->
                                    relationCampaignStated.getData(status.getMessageId())
                                            .flatMap(idCampaignStr -> {
                                                // A status whose message id has no cached campaign
                                                // yields an empty getData, so this lambda never runs
                                                // and the status is silently skipped. A non-numeric
                                                // cached value throws NumberFormatException here,
                                                // which fails the whole webhook Mono.
                                                Long idCampaign = Long.valueOf(idCampaignStr);

                                                // Actualizar el estado de la campaña en la base de datos
                                                Mono<Integer> campaignStated = campaignDetailRepository
                                                        .updateStatedCampaignById(idCampaign, status.getMessage());

                                                // Si el mensaje fue entregado o leído, marcar como entregado
                                                Mono<Integer> updateDelivered = ("delivered".equals(status.getMessage())
                                                        || "read".equals(status.getMessage()))
                                                        ? campaignDetailRepository.updateDeliveredById(idCampaign, true)
                                                        : Mono.empty();

                                                // Guardar el estado de la campaña
                                                CampaignStated c_stated = new CampaignStated();
                                                // The raw status string is stored unchanged, e.g.
                                                // "delivered" or "read". The same string is passed
                                                // to updateStatedCampaignById and compared against
                                                // "delivered"/"read" below.
                                                c_stated.setStateType(status.getMessage());
                                                c_stated.setCampaignId(idCampaign);

                                                // The Monos built just above are cold, so no
                                                // database update has run yet. They execute only
                                                // when chained into the then-sequence that follows.
                                                log.info("📊 Guardando estado: {} para campaña ID: {}", status.getMessage(), idCampaign);

                                                // Steps run in sequence: insert the status row, set
                                                // delivered=true (for "delivered" or "read" only),
                                                // and update the detail's state. Finally, only for
                                                // "read", the message-id mapping is deleted, so any
                                                // later status for that message finds no campaign
                                                // and is skipped. Different statuses are handled
                                                // concurrently by flatMap, so their relative order
                                                // does not follow the list order.
                                                return campaignStatedRepository.save(c_stated)
                                                        .then(updateDelivered)
                                                        .then(campaignStated)
                                                        .then("read".equals(status.getMessage())
                                                                ? relationCampaignStated.delete(status.getMessageId()).then(Mono.empty())
                                                                : Mono.empty());
                                            })
                            )
                            .then(
                                    // Después de procesar los estados, extraer el mensaje y enviarlo a ThinkAgent
                                    responseUtil.getMessage(userBody)
                                            .flatMap(body ->
                                                    thinkAgentService.sendMessageToTAS(body)
                                                            .flatMap(res -> {
                                                                // Runs only after ThinkAgent's call emits a
                                                                // response, so an error there skips all client and
                                                                // history work. For unsupported message types
                                                                // sendMessageToTAS still emits an OK response, so a
                                                                // history row is still written. If getMessage yields
                                                                // nothing, this whole chain is empty and
                                                                // handleWebhook completes without a ResponseEntity.
                                                                log.info("body webhook tem: {}", body);
                                                                log.info("THINKAGENT RESPONSE {}", res);

                                                                // Crear un historial del mensaje recibido
                                                                HistoryMessage historyMessage = new HistoryMessage();
                                                                // The conversation id doubles as the user's phone
                                                                // number. Rol "USER" separates these rows from the
                                                                // "TSA" rows that ThinkAgentServiceImpl saves for
                                                                // outgoing replies.
                                                                historyMessage.setPhoneId(body.getIdConversation());
                                                                historyMessage.setNick(body.getNick());
                                                                historyMessage.setMessage(body.getMessage());
                                                                historyMessage.setType(body.getType());
                                                                historyMessage.setRol("USER");
                                                                historyMessage.setMessageTypeMode("THINKAGENT");

                                                                // Cachear o actualizar cliente
                                                                Mono<Void> clientMono = clientCacheService.exists(body.getIdConversation())
                                                                        .flatMap(exists -> {
                                                                            // A cached client only has its createdAt refreshed
                                                                            // to the current time. The stored string is parsed
                                                                            // with Long.valueOf, so a non-numeric cache value
                                                                            // errors here.
                                                                            if (exists) {
                                                                                return clientCacheService.getData(body.getIdConversation())
                                                                                        .flatMap(data -> clientRepository.updateCreatedAtById(Long.valueOf(data), LocalDateTime.now()))
                                                                                        .then();
                                                                            } else {
                                                                                // On a cache miss the database is searched by phone
                                                                                // number and a found client is cached. Only if none
                                                                                // is found does the deferred branch create one.
                                                                                // Mono.defer keeps the business-phone lookup from
                                                                                // being assembled or run when the client already
                                                                                // exists.
                                                                                return clientRepository.findByNumberphone(body.getIdConversation())
                                                                                        .flatMap(cl -> clientCacheService.setData(cl.getNumberphone(), String.valueOf(cl.getId()))
                                                                                                .doOnNext(cache -> log.info("📦 Cliente cacheado: {}", cl))
                                                                                                .thenReturn(true))
                                                                                        .switchIfEmpty(
                                                                                                Mono.defer(() ->
                                                                                                        phone_business_id.getPhoneIdByPhoneIdentifier(body.getBusinessAccountId())
                                                                                                                .flatMap(phoneIdFromCache -> {
                                                                                                                    // New client built from the webhook sender, using
                                                                                                                    // the business phone id found in the
                                                                                                                    // PhoneBuisnesIdCacheService cache for the receiving
                                                                                                                    // business account.
                                                                                                                    Client cli = new Client();
                                                                                                                    cli.setUserName(body.getNick());
                                                                                                                    cli.setNumberphone(body.getIdConversation());
                                                                                                                    cli.setStateActive(true);
                                                                                                                    cli.setBusinessPhoneId(phoneIdFromCache);

                                                                                                                    // After saving, the generated id is cached under the
                                                                                                                    // conversation id. This lets the next webhook from
                                                                                                                    // the same number take the cheaper exists branch.
                                                                                                                    return clientRepository.save(cli)
                                                                                                                            .flatMap(c -> clientCacheService.setData(body.getIdConversation(), String.valueOf(c.getId())))
                                                                                                                            .doOnNext(cache -> log.info("🆕 Cliente creado y cacheado: {}", cli))
                                                                                                                            .thenReturn(true);
                                                                                                                })
                                                                                                                .switchIfEmpty(
                                                                                                                        businessPhoneRepository.findByPhoneBusinessId(body.getBusinessAccountId())
                                                                                                                                .flatMap(ph -> {
                                                                                                                                    // Fallback when the business phone id is not cached:
                                                                                                                                    // the business phone is loaded from the repository
                                                                                                                                    // and its id is used for the client. If no business
                                                                                                                                    // phone matches the account id, no client is created
                                                                                                                                    // and clientMono simply completes empty.
                                                                                                                                    Client cli = new Client();
                                                                                                                                    cli.setUserName(body.getNick());
                                                                                                                                    cli.setNumberphone(body.getIdConversation());
                                                                                                                                    cli.setStateActive(true);
                                                                                                                                    cli.setBusinessPhoneId(ph.getId());
                                                                                                                                    phone_business_id.setPhoneId(body.getBusinessAccountId(), ph.getId());

                                                                                                                                    return clientRepository.save(cli)
                                                                                                                                            .flatMap(c -> clientCacheService.setData(body.getIdConversation(), String.valueOf(c.getId())))
                                                                                                                                            .doOnNext(cache -> log.info("🆕 Cliente creado y cacheado: {}", cli))
                                                                                                                                            .thenReturn(true);
                                                                                                                                })
                                                                                                                )
                                                                                                        )
                                                                                        ).then();
                                                                            }
                                                                        });

                                                                // Cachear nuevamente el cliente encontrado por número
                                                                Mono<Void> cacheMono = clientRepository.findByNumberphone(body.getIdConversation())
                                                                        .flatMap(cl -> {
                                                                            // Unlike clientMono, this branch reuses whatever
                                                                            // client the database returns at subscription time.
                                                                            // It emits nothing, so it contributes only
                                                                            // completion to Mono.when.
                                                                            clientCacheService.setData(cl.getNumberphone(), String.valueOf(cl.getId()));
                                                                            log.info("📦 Cliente cacheado: {}", cl);
                                                                            return Mono.empty();
                                                                        });

                                                                // Guardar mensaje en historial (relacionado con campaña o no)
                                                                Mono<Void> historyMono = relationCampaignHistory.exists(body.getIdConversation())
                                                                        .flatMap(exists -> {
                                                                            // A conversation linked to a campaign gets the
                                                                            // campaign id on its history row. An unlinked one is
                                                                            // saved with no campaignId, so every inbound message
                                                                            // is recorded either way.
                                                                            if (exists) {
                                                                                return relationCampaignHistory.getData(body.getIdConversation())
                                                                                        .flatMap(data -> {
                                                                                            // Example: a cached value of "42" becomes campaignId
                                                                                            // 42L. The same parse rule as the status path
                                                                                            // applies, so a malformed value fails the save.
                                                                                            historyMessage.setCampaignId(Long.valueOf(data));
                                                                                            return historyMessageRepository.save(historyMessage);
                                                                                        });
                                                                            } else {
                                                                                return historyMessageRepository.save(historyMessage);
                                                                            }
                                                                        })
                                                                        .then();

                                                                // Ejecutar todo y devolver respuesta exitosa
                                                                return Mono.when(clientMono, cacheMono, historyMono)
                                                                        .thenReturn(ResponseEntity.ok().build());
                                                            })
                                            )
                            );
                });
    }

    /**
     * Convierte el objeto recibido desde WhatsApp (u otra API) en una instancia de UserResponse.
     *
     * @param userResponse Objeto recibido.
     * @return Mono con UserResponse o error si falla la conversión.
     */
    private Mono<UserResponse> convertToUserResponse(Object userResponse) {
        // Round-trips through JSON so that any object Jackson can serialise, such as the Map a
        // controller might bind, is re-read as a typed UserResponse.
        try {
            String json = objectMapper.writeValueAsString(userResponse);
            UserResponse userBody = objectMapper.readValue(json, UserResponse.class);
            return Mono.just(userBody);
        } catch (Exception e) {
            // Every conversion failure is logged with its cause and then replaced by a
            // RuntimeException with a fixed message. Callers therefore see only "Formato inválido
            // en el webhook", and no status or message processing runs.
            log.error("❌ Error al convertir userResponse: ", e);
            return Mono.error(new RuntimeException("Formato inválido en el webhook"));
        }
    }
}
