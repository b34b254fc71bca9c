package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.cache.RelationCampaignHistory;
import com.lanvedor.campaign.cache.RelationCampaignStated;
import com.lanvedor.campaign.client.tsa.TsaApiService;
import com.lanvedor.campaign.client.tsa.models.ResponseMessageEvent;
import com.lanvedor.campaign.client.whatsapp.models.FileMessageRequest;
import com.lanvedor.campaign.client.whatsapp.models.TextMessageRequest;
import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ExtractData;
import com.lanvedor.campaign.data.tsa.RequestMessageModel;
import com.lanvedor.campaign.entity.HistoryMessage;
import com.lanvedor.campaign.repository.HistoryMessageRepository;
import com.lanvedor.campaign.service.ThinkAgentService;
import com.lanvedor.campaign.utils.MessageTypeUtils;
import com.lanvedor.campaign.utils.TemplateTsaMessages;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio para gestionar el envío de mensajes entre ThinkAgent y WhatsApp.
 * Esta clase se encarga de coordinar la lógica para redirigir mensajes hacia y desde ThinkAgent,
 * procesando diferentes tipos de mensajes (texto, imágenes, videos, documentos y audios).
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ThinkAgentServiceImpl implements ThinkAgentService {

    // Servicios inyectados
    private final TsaApiService tsaApiService; // Servicio para interactuar con la API de ThinkAgent
    private final ApiWhatsAppService whatsAppService; // Servicio para interactuar con la API de WhatsApp
    private final RelationCampaignStated relationCampaignStated; // Servicio para gestionar relaciones de campañas con estados en Redis
    private final RelationCampaignHistory relationCampaignHistory; // Servicio para gestionar el historial de campañas en Redis
    private final HistoryMessageRepository historyMessageRepository; // Repositorio para almacenar mensajes en la base de datos
    private final Environment env;

    /**
     * Envía un mensaje a WhatsApp desde ThinkAgent.
     *
     * @param requestMessageModel Modelo que contiene los datos del mensaje recibido de ThinkAgent.
     * @return Respuesta HTTP indicando el resultado del envío.
     */
    @Override
    public Mono<ResponseEntity<?>> sendMessageToWhatsappFromTSA(RequestMessageModel requestMessageModel) {
        // The outer body is always 200 with a fixed text once processMessageToTsa emits; the
        // WhatsApp response from that step is only logged, so errors surface only as a failed
        // Mono.
        return processMessageToTsa(requestMessageModel)
                .flatMap(response -> {
                    log.info("response webhook {}",response);
                    return Mono.just(ResponseEntity.ok("Message sent to ThinkAgent"));
                });
    }

    /**
     * Procesa el mensaje recibido desde ThinkAgent y lo envía a WhatsApp.
     * Este método maneja diferentes tipos de mensajes (texto, imagen, video, etc.) y realiza
     * acciones específicas para cada tipo.
     *
     * @param requestMessageModel Modelo del mensaje recibido de ThinkAgent.
     * @return Respuesta con el estado del procesamiento.
     */
    private Mono<ResponseEntity<String>> processMessageToTsa(RequestMessageModel requestMessageModel) {
        log.info("Request Think Agent: {}", requestMessageModel);

        // Guardar el mensaje en el historial
        Mono<HistoryMessage> saveMessageMono = relationCampaignHistory.exists(requestMessageModel.getId())
                .flatMap(exists -> {
                    HistoryMessage historyMessage = new HistoryMessage();
                    historyMessage.setPhoneId(requestMessageModel.getId());
                    historyMessage.setNick(requestMessageModel.getNick());
                    historyMessage.setMessage(requestMessageModel.getPayload().getContent());
                    historyMessage.setType(requestMessageModel.getPayload().getType());
                    historyMessage.setRol("TSA");
                    historyMessage.setMessageTypeMode("THINKAGENT");

                    if (exists) {
                        return relationCampaignHistory.getData(requestMessageModel.getId())
                                .flatMap(data -> {
                                    // The cached value must parse as a long; a non-numeric entry
                                    // makes Long.valueOf throw and fails the whole flow before the
                                    // WhatsApp send.
                                    historyMessage.setCampaignId(Long.valueOf(data));
                                    return historyMessageRepository.save(historyMessage);
                                });
                    } else {
                        return historyMessageRepository.save(historyMessage);
                    }
                });

        // Procesar el mensaje según el tipo
        Mono<ResponseEntity<String>> messageFlowMono;

        // A null payload type makes this switch throw NullPointerException; matching is
        // case-sensitive, so "Text" falls through to the default branch.
        switch (requestMessageModel.getPayload().getType()) {
            case "text":
                // Procesar mensaje de texto a WhatsApp desde ThinkAgent
                TextMessageRequest textMessage = new TextMessageRequest(
                        requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent()
                );

                // The check uppercases the content, so any casing matches; a null content throws
                // here. The history row is still saved, but nothing is sent to WhatsApp and the
                // caller gets a random UUID in place of a provider response.
                if (textMessage.getMessage().toUpperCase().contains("ESTE MENSAJE SE HA ELIMINADO")) {
                    log.info("Mensaje de eliminación ignorado");
                    return saveMessageMono.thenReturn(ResponseEntity.ok(UUID.randomUUID().toString()));
                }

                // Empty by default so the then chain below works unchanged when no cleanup is
                // needed.
                Mono<Void> cleanupMono = Mono.empty(); // Operación vacía por defecto

                // Verificar si el mensaje contiene un indicador de calificación de conversación
                if (textMessage.getMessage().toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI")) {
                    // The match is on a text prefix, so the closing survey message with any ending
                    // triggers it. It removes the conversation-to-campaign link and every state
                    // entry pointing at that campaign id, so later messages from this number are
                    // saved without a campaign.
                    log.info("eliminacion de registros redis");
                    // If there is no history entry, getData emits empty and both deletes are
                    // skipped; the send still happens because then ignores emptiness.
                    cleanupMono = relationCampaignHistory.getData(requestMessageModel.getId())
                            .flatMap(id -> relationCampaignHistory.delete(requestMessageModel.getId())
                                    .then(relationCampaignStated.deleteByValue(id)))
                            .then(Mono.empty());
                }

                // Cleanup completes before the send, so the Redis link is gone before the survey
                // reaches the user. Note this only runs after the history save, which still reads
                // the link first.
                messageFlowMono = cleanupMono.then(whatsAppService.sendTextMessage(textMessage));
                break;

            case "image":
                // Procesar mensaje de imagen
                log.info("Enviando imagen...");
                // Media messages pass the content as the file reference with an empty third
                // argument; only text branches do the deletion and survey checks.
                FileMessageRequest imageFileRequest = new FileMessageRequest(
                        requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent(),
                        ""
                );
                messageFlowMono = whatsAppService.sendImageMessage(imageFileRequest);
                break;

            case "video":
                // Procesar mensaje de video
                log.info("Enviando video...");
                FileMessageRequest videoFileRequest = new FileMessageRequest(
                        requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent(),
                        ""
                );
                messageFlowMono = whatsAppService.sendVideoMessage(videoFileRequest);
                break;

            case "document":
                // Procesar mensaje de documento
                log.info("Enviando documento...");
                FileMessageRequest documentFileRequest = new FileMessageRequest(
                        requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent(),
                        ""
                );
                messageFlowMono = whatsAppService.sendDocumentMessage(documentFileRequest);
                break;

            case "audio":
                // Procesar mensaje de audio
                log.info("Enviando audio...");
                FileMessageRequest audioFileRequest = new FileMessageRequest(
                        requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent(),
                        ""
                );
                messageFlowMono = whatsAppService.sendAudioMessage(audioFileRequest);
                break;

            // Any unrecognised type is sent as plain text with its raw content, not rejected.
            default:
                // En caso de tipo desconocido, enviar mensaje de texto por defecto
                log.info("Tipo desconocido, enviando como texto...");
                TextMessageRequest unknownTextMessage = new TextMessageRequest(
                        requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent()
                );
                messageFlowMono = whatsAppService.sendTextMessage(unknownTextMessage);
                break;
        }

        // Devolver flujo final
        return saveMessageMono.then(messageFlowMono);
    }

    /**
     * Envía mensajes desde WhatsApp a ThinkAgent.
     * Este método construye un modelo de mensaje adecuado y lo redirige a ThinkAgent.
     * Los tipos de mensaje no soportados sin archivo se ignoran.
     *
     * @param dataMessageMeta Datos del mensaje entrante desde WhatsApp.
     * @return Respuesta HTTP con el resultado del envío a ThinkAgent.
     */
    @Override
    public Mono<ResponseEntity<String>> sendMessageToTAS(ExtractData dataMessageMeta) {
        log.info("Data message meta: {}", dataMessageMeta);

        // Read on every call; a missing property yields null, which is passed as the channel.
        String defaultCallback =  env.getProperty("tsa.canal.callback.default"); // Canal predeterminado
        RequestMessageModel requestMessageModel = new RequestMessageModel();

        RequestMessageModel.Payload payload = new RequestMessageModel.Payload();
        // Convertir mensaje desde WhatsApp a formato compatible con ThinkAgent
        if (dataMessageMeta.getType().equalsIgnoreCase(MessageTypeUtils.TYPE_LOCATION)) {
            // Formatear mensaje de ubicación
            payload.setType(MessageTypeUtils.TYPE_TEXT);
            // Location is sent to ThinkAgent as text built from the template; null coordinates
            // make replace throw NullPointerException.
            payload.setContent(
                    TemplateTsaMessages.TEMPLATE_MD_LOCATION
                            .replace("{lat}", dataMessageMeta.getLatitude())
                            .replace("{lon}", dataMessageMeta.getLongitude())
            );
        } else if (dataMessageMeta.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
            // Unlike the location check, this comparison is case-sensitive, so "TEXT" is treated
            // as a file or ignored.
            payload.setType(dataMessageMeta.getType());
            payload.setContent(dataMessageMeta.getMessage());
        } else if (dataMessageMeta.getFile() != null) {
            payload.setType(MessageTypeUtils.TYPE_FILE);
            payload.setContent(dataMessageMeta.getFile());
        } else {
            // Unsupported types without a file still answer 200 so the webhook sender does not
            // retry.
            log.warn("TIPO DE DATO NO IDENTIFICADO O SOPORTADO, PROCEDE A IGNORAR");
            return Mono.just(ResponseEntity.ok("mensaje aceptado"));
        }

        // Crear el modelo de la solicitud para ThinkAgent
        requestMessageModel.setType("message");
        requestMessageModel.setId(dataMessageMeta.getIdConversation());
        requestMessageModel.setPayload(payload);
        requestMessageModel.setChannel("whatsapp");
        requestMessageModel.setNick(dataMessageMeta.getNick());

        // Manejar mensajes con referencia a otro mensaje
        if (dataMessageMeta.getReplyMessageId() != null) {
            // Only a fixed placeholder is forwarded; the content of the quoted message is never
            // looked up.
            requestMessageModel.getPayload().setRepliedMessage("Replied message content");
        }

        // The ThinkAgent response body is discarded; callers only see the fixed confirmation text.
        return sendMessageToTAS(requestMessageModel, defaultCallback)
                .map(response -> ResponseEntity.ok("Message sent to ThinkAgent"));
    }

    /**
     * Envía un modelo de mensaje personalizado a ThinkAgent.
     *
     * @param requestMessageModel Modelo del mensaje a enviar.
     * @param canal               Canal específico donde se debería enviar el mensaje.
     * @return Respuesta HTTP con el resultado del envío.
     */
    private Mono<ResponseEntity<ResponseMessageEvent>> sendMessageToTAS(RequestMessageModel requestMessageModel, String canal) {
        return tsaApiService.sendMesssageToAsesor(requestMessageModel, canal)
                .map(response -> ResponseEntity.ok(response));
    }
}
