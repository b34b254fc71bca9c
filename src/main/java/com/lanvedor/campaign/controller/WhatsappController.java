/*
 * Handles WhatsApp template sending, conversation cost analytics, stored image URLs and general
 * campaign queries under /api. Each mapped handler hands its parsed body or parameters to
 * TemplateService or CampaignService. The handlers for /username and /campaigns/all also turn
 * empty, empty-list or failed results into specific HTTP statuses. Everything stays reactive:
 * handlers return Mono and never block.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.data.CampaignDataDefaultRequest;
import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.DateConversation;
import com.lanvedor.campaign.data.WhatsAppTemplate;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.ImagenModel;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.service.CampaignService;
import com.lanvedor.campaign.service.TemplateService;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api")
@AllArgsConstructor
public class WhatsappController {
    private static final Logger log = LoggerFactory.getLogger(WhatsappController.class);
    private final TemplateService templateService;
    private final CampaignService campaignService;

    @PostMapping("/campaigns-count")
    public Mono<List<DailyCountDTO>> getAllCampaigns(@RequestBody Map<String, String> body) {
        LocalDate initDate = LocalDate.parse(body.get("initDate"));
        LocalDate endDate = LocalDate.parse(body.get("endDate"));

        // The result is a list of per-day campaign counts for the inclusive range, as computed by
        // the service.
        return campaignService.obtenerListaDeCompanasPorFecha(initDate, endDate);
    }

    /**
     * inicio template como predefinidos metas template
     * */
    public Mono<List<WhatsAppTemplate>> getTemplates() throws Exception {
        return templateService.getTemplates();
    }

    public Mono<WhatsAppTemplate> getTemplateById(@PathVariable(value = "id", required = true) String id) {
        // Looks up a single template by id through the template service.
        return templateService.getTemplateById(id);
    }

    @PostMapping("/send-template")
    public Mono<Void> sendTemplate(@RequestBody WhatsAppTemplateRequest request) {
        // The Mono<Void> only signals when sending finishes or fails; no response body is
        // returned.
        return templateService.sendMessageFromTemplate(request);
    }

    @PostMapping(value = "/analytics-conversation", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<ConversationSummaryResponse> getConversationSummary(@RequestBody DateConversation dateConversation) {
        // Only the two dates are passed on. The cost totals come from TemplateService, which may
        // complete empty if analytics could not be fetched.
        return templateService.getConversationSummary(dateConversation.getFecha_inicio(), dateConversation.getFecha_fin());
    }

    @PostMapping("/imagen-url")
    public Mono<ImagenModel> guardarImagen(@RequestBody ImagenModel body) {
        // Only the id and URL are taken from the body before the mapping is saved; other fields of
        // ImagenModel are ignored.
        return templateService.guardarUrlImagen(body.getIdImagen(), body.getUrlImagen());
    }

    @GetMapping("/imagen-url/{id}")
    public Mono<String> obtenerImagen(@PathVariable String id) {
        // Returns the stored value for the path id as plain text.
        return templateService.obtenerIdImagen(id);
    }

    @PostMapping("/send-template-cart")
    public Mono<Void> sendTemplateCart(@RequestBody CampaignDataDefaultRequest request) {
        return templateService.sendMessageFromTemplateCart(request);
    }

    @PostMapping("/send-template-batch")
    public Mono<Void> sendTemplateBatch(@RequestBody CampaignDataRequest request) {
        log.info("Received request to send template batch");
        log.info("object envio campaig: {}", request);
        // then() drops whatever the batch send emits, so the caller sees only completion or the
        // error.
        return templateService.sendTemplateBatch(request)
                .then();
    }

    @GetMapping("/username")
    public Mono<ResponseEntity<String>> getUserNameByConversationIdAndCanal(
            @RequestParam String conversationId,
            @RequestParam String canal) {

        log.info("Buscando userName(email) para conversationId: {} y canal: {} ...", conversationId, canal);
        // An empty result from the service means no user was found and becomes 404, while a found
        // name is returned with 200.
        return campaignService.getUserNameByConversationIdAndCanal(conversationId, canal)
                .map(userName -> ResponseEntity.ok(userName))
                .defaultIfEmpty(ResponseEntity.notFound().build());
    }

    /**
     * Retorna todas las campañas.
     *
     * @return Mono con lista de campañas o respuesta de error
     */
    @GetMapping("/campaigns/all")
    public Mono<ResponseEntity<List<CampaignModel>>> getAllCampaigns() {
        log.info("Petición recibida para obtener todas las campañas");
        return campaignService.getAllCampaigns()
                .map(campaigns -> {
                    // Three outcomes: an empty list becomes 204 No Content, a non-empty list
                    // becomes 200 with the list, and any error is logged and becomes 500 with no
                    // body.
                    if (campaigns.isEmpty()) {
                        return ResponseEntity.noContent().<List<CampaignModel>>build();
                    }
                    return ResponseEntity.<List<CampaignModel>>ok(campaigns);
                })
                .onErrorResume(e -> {
                    log.error("Error al obtener todas las campañas: {}", e.getMessage(), e);
                    return Mono.just(ResponseEntity.<List<CampaignModel>>internalServerError().build());
                });
    }
}
