/*
 * Converts PDF-specific send requests into the generic quick-send DTOs and delegates to
 * QuickSendService. The document link, the fixed type "document" and an optional filename are
 * injected into the template variables under HEADER_MEDIA_* keys. Every send first runs
 * validatePdfTemplate, which resolves the channel, finds the template under that channel's
 * business phone id and rejects any header type other than DOCUMENT. The send Mono is subscribed
 * only after that check completes empty. Bulk sends save the campaign, emit it to the caller, and
 * start recipient execution detached on the boundedElastic scheduler.
 */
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
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
@RequiredArgsConstructor
@Slf4j
public class QuickSendPdfServiceImpl implements QuickSendPdfService {

    private final QuickSendService quickSendService;
    private final ChannelRepository channelRepository;
    private final TemplateCatalogService templateCatalogService;

    @Override
    public Mono<Campaign> sendIndividual(QuickSendPdfRequestDto request, Map<String, Object> agentAttributes) {
        // Traduce internamente al DTO genérico
        QuickIndividualSendDto dto = new QuickIndividualSendDto();
        dto.setPhone(request.getPhone());
        dto.setTemplateName(request.getTemplateName());
        dto.setCanal(request.getCanal());

        // The caller's variables are copied so the request's own map is not modified. Any
        // HEADER_MEDIA_* keys the caller supplied are overwritten by the values put below.
        Map<String, String> vars = request.getVariables() != null
                ? new HashMap<>(request.getVariables())
                : new HashMap<>();
        // HashMap accepts a null value, so a missing documentUrl is stored as null rather than
        // dropped.
        vars.put("HEADER_MEDIA_LINK", request.getDocumentUrl());
        vars.put("HEADER_MEDIA_TYPE", "document");
        // Without a filename the key is left out entirely instead of being stored as null.
        if (request.getDocumentFilename() != null) {
            vars.put("HEADER_MEDIA_FILENAME", request.getDocumentFilename());
        }
        dto.setVariables(vars);

        // quickSendService.sendIndividual is invoked while the chain is built, but its Mono is
        // subscribed only after validation completes. A validation error therefore short-circuits
        // the send.
        return validatePdfTemplate(request.getCanal(), request.getTemplateName())
                .then(quickSendService.sendIndividual(dto, agentAttributes, request.getCanal()));
    }

    /**
     * Recipients are mapped, validated, then prepared and saved. In doOnSuccess, executeBulk
     * receives only the saved id and is subscribed with a bare subscribe(). Its failures are only
     * logged and never reach the Mono returned here, which has already emitted the saved campaign.
     */
    @Override
    public Mono<Campaign> sendBulk(QuickBulkSendPdfRequestDto request, Map<String, Object> agentAttributes) {
        QuickBulkSendDto dto = new QuickBulkSendDto();
        dto.setTemplateName(request.getTemplateName());
        dto.setCanal(request.getCanal());

        // Per-recipient documentUrl and documentFilename take precedence, with the request-level
        // values as fallback. For example, a recipient with no URL inherits
        // request.getDocumentUrl(), while one with its own URL keeps it.
        var recipients = request.getRecipients().stream()
                .map(r -> {
                    String docUrl = r.getDocumentUrl() != null ? r.getDocumentUrl() : request.getDocumentUrl();
                    QuickBulkSendDto.RecipientData rd = new QuickBulkSendDto.RecipientData();
                    rd.setPhone(r.getPhone());
                    Map<String, String> vars = r.getVariables() != null ? new HashMap<>(r.getVariables()) : new HashMap<>();
                    String docFilename = r.getDocumentFilename() != null ? r.getDocumentFilename() : request.getDocumentFilename();
                    vars.put("HEADER_MEDIA_LINK", docUrl);
                    vars.put("HEADER_MEDIA_TYPE", "document");
                    if (docFilename != null) {
                        vars.put("HEADER_MEDIA_FILENAME", docFilename);
                    }
                    rd.setVariables(vars);
                    return rd;
                })
                .collect(Collectors.toList());
        dto.setRecipients(recipients);

        // Validar y preparar antes de responder al cliente
        // Luego ejecutar el procesamiento pesado en background
        return validatePdfTemplate(request.getCanal(), request.getTemplateName())
                .then(quickSendService.prepareAndSaveBulk(dto, agentAttributes, request.getCanal()))
                .doOnSuccess(saved -> quickSendService.executeBulk(saved.getId())
                        .subscribeOn(Schedulers.boundedElastic())
                        .doOnError(e -> log.error("❌ [PDF] Error ejecutando bulk PDF en background campaignId={}: {}", saved.getId(), e.getMessage()))
                        .subscribe()
                );
    }

    /**
     * Delega igual que sendBulk.
     */
    @Override
    public Mono<Campaign> sendBulkPerMedia(QuickBulkSendPdfRequestDto request, Map<String, Object> agentAttributes) {
        return sendBulk(request, agentAttributes);
    }

    /**
     * Verifica que el canal existe y que la plantilla
     * tiene encabezado tipo DOCUMENT antes de continuar.
     * Este endpoint es exclusivo para plantillas con PDF.
     */
    private Mono<Void> validatePdfTemplate(String canal, String templateName) {
        // next() keeps only the first channel matching the value. No match becomes a NOT_FOUND
        // CustomException before any template lookup.
        return channelRepository.findByValue(canal).next()
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el canal: " + canal, HttpStatus.NOT_FOUND)))
                .flatMap(channel -> templateCatalogService
                        .findByName(templateName, channel.getBusinessPhoneId())
                        .switchIfEmpty(Mono.error(new CustomException(
                                "Plantilla no encontrada: " + templateName, HttpStatus.NOT_FOUND)))
                        .flatMap(template -> {
                            // The comparison ignores case, so "document" passes. A null header
                            // type fails the check and appears as "null" in the BAD_REQUEST
                            // message.
                            if (!"DOCUMENT".equalsIgnoreCase(template.getHeaderType())) {
                                return Mono.error(new CustomException(
                                        "La plantilla '" + templateName + "' no es válida para este endpoint. " +
                                        "Se requiere una plantilla con encabezado tipo DOCUMENT, pero tiene tipo: " +
                                        template.getHeaderType(),
                                        HttpStatus.BAD_REQUEST));
                            }
                            // Completing empty signals success, which lets the caller's then()
                            // subscribe the actual send.
                            return Mono.empty();
                        })
                );
    }
}
