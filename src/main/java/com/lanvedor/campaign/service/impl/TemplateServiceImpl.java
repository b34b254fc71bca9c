package com.lanvedor.campaign.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.CampaignDataDefaultRequest;
import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.ComponentWhatsapp;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.TemplateData;
import com.lanvedor.campaign.data.TemplateWhatsApp;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;
import com.lanvedor.campaign.data.WhatsAppTemplate;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.HistoryConversationItem;
import com.lanvedor.campaign.documents.ImagenModel;
import com.lanvedor.campaign.exceptions.TemplateNotFoundException;
import com.lanvedor.campaign.repository.ImagenMessageRepository;
import com.lanvedor.campaign.repository.service.CampaignMessageDAO;
import com.lanvedor.campaign.service.HistoryConversationItemService;
import com.lanvedor.campaign.service.StateConversationService;
import com.lanvedor.campaign.service.TemplateService;
import com.lanvedor.campaign.service.sender.TemplateMessageSenderService;
import com.lanvedor.campaign.utils.CanalMapper;
import com.lanvedor.campaign.utils.PhoneNumberUtil;
import com.lanvedor.campaign.utils.StatusUtil;
import com.lanvedor.campaign.utils.TemplateBatchBuilder;
import com.lanvedor.campaign.utils.WhatsAppTemplateCarBuilderUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación del servicio {@link TemplateService} para la gestión y envío de plantillas de mensajes WhatsApp.
 *
 * <p>Esta clase provee funcionalidades para:</p>
 * <ul>
 *     <li>Obtener todas las plantillas disponibles desde la API de WhatsApp Business</li>
 *     <li>Filtrar una plantilla por su ID</li>
 *     <li>Enviar mensajes utilizando una plantilla</li>
 *     <li>Consultar el resumen de conversaciones de plantillas enviadas</li>
 *     <li>Guardar y consultar imágenes asociadas a plantillas con header</li>
 * </ul>
 *
 * <p>También se encarga de registrar el historial de conversaciones enviadas y manejar errores
 * relacionados con el envío de plantillas.</p>
 *
 *
 * @see TemplateService
 *
 */
@Service
public class TemplateServiceImpl implements TemplateService {

    /**
     * Logger para registrar eventos relevantes de la clase.
     */
    private static final Logger log = LoggerFactory.getLogger(TemplateServiceImpl.class);

    /**
     * All collaborators are injected through the constructor.
     */
    private final ApiWhatsAppService whatsAppService;
    private final StateConversationService stateConversationService;
    private final HistoryConversationItemService historyConversationService;
    private final Environment env;
    private final CampaignMessageDAO campaignMessageDAO;
    private final ObjectMapper objectMapper;
    private final ImagenMessageRepository imagenRepository;
    private final TemplateMessageSenderService templateMessageSenderService;
    /**
     * This field is reassigned in the constructor, so the instance created here is replaced by the
     * injected mapper.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     * {@inheritDoc}
     *
     * <p>Filtra y recolecta todas las plantillas disponibles desde la API de WhatsApp.</p>
     */
    @Override
    public  Mono<List<WhatsAppTemplate>> getTemplates() {
        log.info("FILTER ALL TEMPLATES");
        return whatsAppService.getTemplates()
                .flatMap(data -> {
                    try {
                        List<WhatsAppTemplate> templates = new ArrayList<>();

                        // A missing response or missing data list yields an empty list rather than
                        // an error.
                        if (data == null || data.getData() == null) {
                            return Mono.just(templates);
                        }

                        for (TemplateData.Template templateNode : data.getData()) {
                            WhatsAppTemplate template = new WhatsAppTemplate();
                            template.setName(templateNode.getName());
                            template.setLanguage(templateNode.getLanguage());
                            template.setStatus(templateNode.getStatus());
                            template.setCategory(templateNode.getCategory());
                            template.setId(templateNode.getId());

                            List<WhatsAppTemplate.Component> components = new ArrayList<>();
                            // A template with a null component list throws here. The catch below
                            // turns that into a generic parsing error, so one bad template fails
                            // the whole list.
                            for (TemplateData.Component componentNode : templateNode.getComponents()) {
                                WhatsAppTemplate.Component component = new WhatsAppTemplate.Component();
                                component.setType(componentNode.getType());
                                component.setText(componentNode.getText());
                                component.setFormat(componentNode.getFormat());
                                components.add(component);
                            }

                            template.setComponents(components);
                            templates.add(template);
                        }

                        return Mono.just(templates);
                    } catch (Exception e) {
                        log.error("Error parsing templates", e);
                        return Mono.error(new RuntimeException("Error parsing templates"));
                    }
                });
    }

    /**
     * {@inheritDoc}
     *
     * <p>Busca una plantilla por su ID; si no la encuentra, emite una excepción {@link TemplateNotFoundException}.</p>
     */
    @Override
    public Mono<WhatsAppTemplate> getTemplateById(final String id) {

        // The full template list is fetched on every call and scanned until the first id match.
        Mono<WhatsAppTemplate> monoTemplate = this.getTemplates()
                .flatMapMany(Flux::fromIterable)
                .filter(template -> template.getId().equals(id))
                .next()
                .switchIfEmpty(Mono.error(new TemplateNotFoundException(id))); // Lanza error si no se encuentra

        // Si se encuentra, lo setea en el template
        return monoTemplate.flatMap(tem ->
                this.obtenerIdImagen(tem.getId())
                        .switchIfEmpty(Mono.just("S/N")) // Si no hay url, le pone S/N
                        .flatMap(imgUrl -> {
                            if(imgUrl.equals("S/N")){ // No se setea nada porque no hay url
                                return Mono.just(tem);
                            }

                            tem.setFileUrl(imgUrl);
                            return Mono.just(tem);
                        })
        );

    }

    /**
     * {@inheritDoc}
     *
     * <p>Envía un mensaje al usuario utilizando una plantilla, registrando el historial de conversación.</p>
     */
    @Override
    public Mono<Void> sendMessageFromTemplate(final WhatsAppTemplateRequest request) {

        // The try only covers building the request synchronously: components, phone validation and
        // JSON serialization. Failures there are returned as Mono.error instead of being thrown to
        // the caller.
        try{
            // Create header component
            ArrayList<ComponentWhatsapp> components  = new ArrayList<>();

            // The header and body components are optional. Whichever is non-null is added, header
            // first, and that order is the order sent to the API.
            ComponentWhatsapp headerCompoent = request.generarHeaderComponent(request.getHeader());
            // if header component is not null, add it to the components list
            if (headerCompoent != null) {
                components.add(headerCompoent);
            }

            ComponentWhatsapp bodyComponent  = request.generarBodyComponent(request.getBody());

            log.info("Body component: {}", bodyComponent);


            if (bodyComponent != null) {
                components.add(bodyComponent);
            }


            TemplateWhatsApp template = new TemplateWhatsApp(request.getTemplateName(), components, request.getLanguage());
            // Create campaign request for the number
            String phoneNumber = PhoneNumberUtil.validatePhoneNumber(request.getNumber());
            WhatsAppCampaignModel campaign = new WhatsAppCampaignModel(phoneNumber, template);
            // Serialization here only serves the log line. The API call receives the campaign
            // object itself.
            String campaignJson = objectMapper.writeValueAsString(campaign);
            log.info("Sending template message to numbers, {}", campaignJson);

            log.info("Sending template message to numbers");

            // The advisor channel is resolved once and used both for the state update and for the
            // failure record.
            String canal_asesor = CanalMapper.getCanal(request.getCanal(), env);

            // The history item is built before sending but is saved only after the API accepts the
            // message.
            HistoryConversationItem userHistoryConversation = new HistoryConversationItem(phoneNumber, "whatsapp", request.getTemplate(), StatusUtil.ST_ASESOR, "CAMPANA", "User");

            // Send campaign
            return whatsAppService.sendMessageTemplateToWhatsAppAPI(campaign)
                    .flatMap(response -> {
                        log.info("Response from WhatsApp API: {}", response);
                        // The chat state is updated before the history item is saved. A
                        // state-update error skips the history save.
                        return stateConversationService.validateAndUpdateChatFromMetaTemplate(phoneNumber, canal_asesor, request.getTemplate(), request.getCategoria())
                                .then(historyConversationService.save(userHistoryConversation))
                                .doOnError(e -> log.error("ERROR AL CAMBIAR EL ESTADO", e));
                    })
                    .doOnError(e -> {
                        String messageError =  "Error sending message to " + phoneNumber;
                        log.error("Error sending message to " + phoneNumber + ": " + e.getMessage());

                        // For HTTP errors, the API's response body replaces the generic message as
                        // the stored error text.
                        if (e instanceof  WebClientResponseException webClientResponseException) {
                            String errorBody = webClientResponseException.getResponseBodyAsString();
                            log.error("Error body from WhatsApp API: {}", errorBody);
                            messageError = errorBody;
                        }

                        CampaignModel camp = new CampaignModel();
                        camp.setConversationId(phoneNumber);
                        camp.setMessageTemplate(request.getTemplate());
                        camp.setCategoria(request.getCategoria());
                        camp.setCanal(canal_asesor);
                        camp.setSend(false);

                        camp.setMessageError(messageError);
                        camp.setMessageStatus("error");
                        // The failure record is saved fire-and-forget. Its own outcome is neither
                        // awaited nor reported to the caller.
                        campaignMessageDAO.save(camp).subscribe();
                    });
        } catch  (Exception e){
            return Mono.error(e);
        }

    }

    /**
     * {@inheritDoc}
     *
     * <p>Consulta el resumen de conversaciones entre dos fechas específicas.</p>
     */
    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {
        return whatsAppService.getConversationSummary(fecha_inicio, fecha_fin);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Guarda la URL de una imagen asociada a una plantilla con formato de header.</p>
     */
    @Override
    public Mono<ImagenModel> guardarUrlImagen(final String id, final String url) {
        ImagenModel imagen = new ImagenModel(id, url);
        return imagenRepository.save(imagen);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Obtiene la URL de una imagen asociada a una plantilla específica.</p>
     */
    @Override
    public Mono<String> obtenerIdImagen(final String id) {
        return imagenRepository.findByIdImagen(id)
                .map(ImagenModel::getUrlImagen);
    }

    @Override
    public Mono<Void> sendMessageFromTemplateCart(final CampaignDataDefaultRequest request) {

        String userName = request.getUserName();

        // Each campaign entry becomes one template request through the default cart builder. An
        // empty list sends nothing.
        List<WhatsAppTemplateRequest> listWhatsAppTemplateRequest = request.getListCamping().stream()
                .map(WhatsAppTemplateCarBuilderUtil::buildCartTemplateDefault)
                .toList();


        // The sender's result is discarded, and only completion or error is passed on.
        return templateMessageSenderService.sendMessageFromTemplateListItem(listWhatsAppTemplateRequest, userName)
                .then();

    }

    @Override
    public Mono<String> sendTemplateBatch(CampaignDataRequest request) {
        String userName = request.getUserName();

        // The batch is built from the whole campaign request. The sender's returned string is
        // passed through to the caller.
        List<WhatsAppTemplateRequest> listWhatsAppTemplateRequest =
                TemplateBatchBuilder.buildFromCampaignRequest(request);
        log.info("sendTemplateBatch: {}", listWhatsAppTemplateRequest);

        return templateMessageSenderService.sendMessageFromTemplateListItem(listWhatsAppTemplateRequest, userName);
    }


    /**
     * Constructor de la clase.
     *
     *
     * @param whatsAppService Servicio de comunicación con la API de WhatsApp
     * @param stateConversationService Servicio de estado de conversación
     * @param historyConversationService Servicio de historial de conversación
     * @param env Variables de entorno
     * @param campaignMessageDAO Servicio de acceso a datos de campañas
     * @param objectMapper Serializador/deserializador JSON
     * @param imagenRepository Repositorio para gestionar imágenes de plantillas
     * @param templateMessageSenderService Servicio de envío de plantillas en lote
     * @param mapper Serializador/deserializador JSON adicional
     */
    public TemplateServiceImpl(
            final ApiWhatsAppService whatsAppService, final StateConversationService stateConversationService,
            final HistoryConversationItemService historyConversationService,
            final Environment env, final CampaignMessageDAO campaignMessageDAO, final ObjectMapper objectMapper,
            final ImagenMessageRepository imagenRepository,  final TemplateMessageSenderService templateMessageSenderService, final ObjectMapper mapper) {
        this.whatsAppService = whatsAppService;
        this.stateConversationService = stateConversationService;
        this.historyConversationService = historyConversationService;
        this.env = env;
        this.campaignMessageDAO = campaignMessageDAO;
        this.objectMapper = objectMapper;
        this.imagenRepository = imagenRepository;
        this.templateMessageSenderService = templateMessageSenderService;
        this.mapper = mapper;
    }
}
