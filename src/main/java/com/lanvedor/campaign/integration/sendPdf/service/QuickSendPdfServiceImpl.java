package com.lanvedor.campaign.integration.sendPdf.service;

import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.integration.sendPdf.dto.QuickBulkSendPdfRequestDto;
import com.lanvedor.campaign.integration.sendPdf.dto.QuickSendPdfRequestDto;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.service.services.QuickSendService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Implementación del flujo de envío rápido con documento PDF para el endpoint de integración.
 *
 * Este servicio actúa como capa de transformación entre el contrato del cliente
 * y el motor genérico de QuickSendService. No duplica lógica de negocio —solo mapea los DTOs
 * y agrega validaciones específicas de PDF antes de delegar.
 *
 * Flujos disponibles:
 *  - Individual: QuickSendPdfRequestDto → QuickIndividualSendDto → QuickSendService
 *  - Bulk: QuickBulkSendPdfRequestDto → QuickBulkSendDto → QuickSendService
 *
 * Validación adicional respecto al flujo de medios genérico:
 *  - Verifica que la plantilla tenga headerType = DOCUMENT.
 */
@Service
public class QuickSendPdfServiceImpl implements QuickSendPdfService {

    private static final Logger log = LoggerFactory.getLogger(QuickSendPdfServiceImpl.class);

    private final QuickSendService quickSendService;
    private final ChannelRepository channelRepository;
    private final TemplateCatalogService templateCatalogService;

    // ==========================================
    // ENVÍO INDIVIDUAL PDF
    // ==========================================

    /**
     * Mapea QuickSendPdfRequestDto → QuickIndividualSendDto y delega a QuickSendService.
     *
     * Los campos de documento se inyectan como variables con las claves reservadas
     * HEADER_MEDIA_LINK y HEADER_MEDIA_TYPE en el mapa `variables` del DTO genérico.
     */
    @Override
    public Mono<Campaign> sendIndividual(QuickSendPdfRequestDto request, Map<String, Object> agentAttributes) {
        QuickIndividualSendDto dto = new QuickIndividualSendDto();
        // 1. Destinatario y configuración
        dto.setPhone(request.getPhone());
        dto.setTemplateName(request.getTemplateName());
        dto.setCanal(request.getCanal());

        // 2. Mapear las variables y agregar el documento
        Map<String, String> vars = request.getVariables() != null
                ? new HashMap<>(request.getVariables())
                : new HashMap<>();

        // Mapeamos los campos del PDF directamente a las variables
        vars.put("HEADER_MEDIA_LINK", request.getDocumentUrl());
        vars.put("HEADER_MEDIA_TYPE", "document");
        // The filename key is only set when a filename is given, so a stale value is never sent as
        // null.
        if (request.getDocumentFilename() != null) {
            vars.put("HEADER_MEDIA_FILENAME", request.getDocumentFilename());
        }
        
        dto.setVariables(vars);

        // 3. Validar que la plantilla sea de tipo DOCUMENT antes de delegar
        return validatePdfTemplate(request.getCanal(), request.getTemplateName())
                .then(quickSendService.sendIndividual(dto, agentAttributes, request.getCanal()));
    }

    // ==========================================
    // ENVÍO MASIVO PDF
    // ==========================================

    /**
     * Mapea QuickBulkSendPdfRequestDto → QuickBulkSendDto y delega a QuickSendService.
     *
     * Cada recipient del bulk recibe su propio documento o, si no lo trae, el del nivel raíz
     * (documentUrl global), inyectado como variables.
     */
    @Override
    public Mono<Campaign> sendBulk(QuickBulkSendPdfRequestDto request, Map<String, Object> agentAttributes) {

        QuickBulkSendDto dto = new QuickBulkSendDto();
        dto.setTemplateName(request.getTemplateName());
        dto.setCanal(request.getCanal());

        // A null recipient list from the request throws here, before any validation or save.
        List<QuickBulkSendDto.RecipientData> mappedRecipients = request.getRecipients().stream()
                .map(r -> {
                    // URL por recipiente tiene prioridad sobre la global
                    String docUrl = r.getDocumentUrl() != null
                            ? r.getDocumentUrl()
                            : request.getDocumentUrl();

                    QuickBulkSendDto.RecipientData rd = new QuickBulkSendDto.RecipientData();
                    rd.setPhone(r.getPhone());

                    Map<String, String> vars = r.getVariables() != null
                            ? new HashMap<>(r.getVariables())
                            : new HashMap<>();

                    // Filename por recipiente tiene prioridad sobre el global
                    String docFilename = r.getDocumentFilename() != null
                            ? r.getDocumentFilename()
                            : request.getDocumentFilename();

                    // Normalización manual a las variables del sistema
                    vars.put("HEADER_MEDIA_LINK", docUrl);
                    vars.put("HEADER_MEDIA_TYPE", "document");
                    
                    if (docFilename != null) {
                        vars.put("HEADER_MEDIA_FILENAME", docFilename);
                    }
                    
                    rd.setVariables(vars);
                    
                    return rd;
                })
                .collect(Collectors.toList());

        dto.setRecipients(mappedRecipients);

        // Validar plantilla PDF → guardar → ejecutar en background
        return validatePdfTemplate(request.getCanal(), request.getTemplateName())
                .then(quickSendService.prepareAndSaveBulk(dto, agentAttributes, request.getCanal()))
                .doOnSuccess(saved -> quickSendService.executeBulk(saved.getId())
                        .subscribeOn(Schedulers.boundedElastic())
                        .doOnError(e -> log.error("❌ [PDF] Error ejecutando bulk PDF en background campaignId={}: {}", saved.getId(), e.getMessage()))
                        .subscribe());
    }

    /**
     * Por ahora, sendBulkPerMedia delega al mismo flujo de sendBulk.
     */
    @Override
    public Mono<Campaign> sendBulkPerMedia(QuickBulkSendPdfRequestDto request, Map<String, Object> agentAttributes) {
        // This takes the same path as sendBulk, so no per-media behaviour is added here.
        return sendBulk(request, agentAttributes);
    }

    // ==========================================
    // HELPERS
    // ==========================================

    /**
     * Valida que el canal exista, que la plantilla con el nombre dado exista para su
     * businessPhoneId y que tenga headerType = DOCUMENT.
     */
    private Mono<Void> validatePdfTemplate(String canal, String templateName) {

        // An unknown channel ends with 404 before the template lookup runs.
        return channelRepository.findOneByValue(canal)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el canal: " + canal, HttpStatus.NOT_FOUND)))
                .flatMap(channel ->
                        templateCatalogService.findByName(templateName, channel.getBusinessPhoneId())
                                .switchIfEmpty(Mono.error(new CustomException(
                                        "Plantilla no encontrada: " + templateName, HttpStatus.NOT_FOUND)))
                                .flatMap(template -> {
                                    // The comparison ignores case, and a null headerType is
                                    // rejected with 400.
                                    if (!"DOCUMENT".equalsIgnoreCase(template.getHeaderType())) {
                                        return Mono.error(new CustomException(
                                                "La plantilla '" + templateName + "' no es válida para este endpoint. "
                                                        + "Se requiere una plantilla con encabezado tipo DOCUMENT, "
                                                        + "pero tiene tipo: " + template.getHeaderType(),
                                                HttpStatus.BAD_REQUEST));
                                    }
                                    // An empty Mono signals success, so the caller's then() goes
                                    // on to the send.
                                    return Mono.empty();
                                })
                );
    }

    public QuickSendPdfServiceImpl(final QuickSendService quickSendService, final ChannelRepository channelRepository,
            final TemplateCatalogService templateCatalogService) {
        this.quickSendService = quickSendService;
        this.channelRepository = channelRepository;
        this.templateCatalogService = templateCatalogService;
    }
}
