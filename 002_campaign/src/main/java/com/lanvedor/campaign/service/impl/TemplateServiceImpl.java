/*
 * Serves WhatsApp template data and starts campaign sends. getTemplates copies the client's
 * template response into WhatsAppTemplate objects with their components. getTemplateById searches
 * that list and attaches an image URL looked up by template id. Image URLs are stored by
 * guardarUrlImagen and read by obtenerIdImagen. The two send methods turn a campaign request into
 * a list of WhatsAppTemplateRequest and pass it, with the request's user name, to
 * TemplateMessageSenderService.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.CampaignDataDefaultRequest;
import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.TemplateData;
import com.lanvedor.campaign.data.WhatsAppTemplate;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.dto.image.ImagenModelDTO;
import com.lanvedor.campaign.entity.TImage;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.ImageRepository;
import com.lanvedor.campaign.service.TemplateService;
import com.lanvedor.campaign.service.sender.TemplateMessageSenderService;
import com.lanvedor.campaign.utils.TemplateBatchBuilder;
import com.lanvedor.campaign.utils.WhatsAppTemplateCarBuilderUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@AllArgsConstructor
public class TemplateServiceImpl implements TemplateService {

    private final ImageRepository imageRepository;

    private final ApiWhatsAppService whatsAppService;

    private final TemplateMessageSenderService templateMessageSenderService;


    @Override
    public Mono<List<WhatsAppTemplate>> getTemplates() {
        log.info("FILTER ALL TEMPLATES");
        // The mapping runs once for the single response the client emits. A null response or null
        // data list gives an empty list, not an error.
        return whatsAppService.getTemplates().flatMap(data -> {
            try {
                List<WhatsAppTemplate> templates = new ArrayList<>();
                if (data == null || data.getData() == null) {
                    return Mono.just(templates);
                }

                // Templates and their components keep the order they have in the response, and
                // each component copies only type, text and format.
                for (TemplateData.Template templateNode : data.getData()) {
                    WhatsAppTemplate template = new WhatsAppTemplate();
                    template.setName(templateNode.getName());
                    template.setLanguage(templateNode.getLanguage());
                    template.setStatus(templateNode.getStatus());
                    template.setCategory(templateNode.getCategory());
                    template.setId(templateNode.getId());

                    List<WhatsAppTemplate.Component> components = new ArrayList<>();
                    // A template whose component list is null throws inside this loop. The catch
                    // below then turns that into an error for the whole result, not just for that
                    // template.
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

    @Override
    public Mono<WhatsAppTemplate> getTemplateById(String id) {

        // Failures of the template list become BAD_REQUEST in onErrorResume; a missing id becomes
        // NOT_FOUND after it, so callers see NOT_FOUND.
        Mono<WhatsAppTemplate> monoTemplate = this.getTemplates()
                .flatMapMany(Flux::fromIterable)
                .filter(template -> template.getId().equals(id))
                .next()
                .onErrorResume(err -> {
                    log.error("Error retrieving template by ID: {}, Err:{}", id, err);
                    return Mono.error(new CustomException("Ocurrió un error al obtener la plantilla", HttpStatus.BAD_REQUEST));
                })
                .switchIfEmpty(Mono.error(new CustomException("Plantilla no encontrada", HttpStatus.NOT_FOUND)));

        // obtenerIdImagen signals NOT_FOUND when no URL is stored for the template id. The
        // onErrorResume returns the template with fileUrl left unset, so a missing image never
        // fails the lookup.
        return monoTemplate.flatMap(tem -> obtenerIdImagen(tem.getId())
                .flatMap(imgUrl -> {
                    tem.setFileUrl(imgUrl);
                    return Mono.just(tem);
                })
                .onErrorResume(err -> Mono.just(tem)));
    }

    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {
        return whatsAppService.getConversationSummary(fecha_inicio, fecha_fin);
    }

    /**
     * Inserts or updates the URL stored for an image id and returns a DTO built from the
     * arguments, not from the saved row.
     */
    @Override
    public Mono<ImagenModelDTO> guardarUrlImagen(String id, String url) {
        TImage image = TImage.builder()
                .imageId(id)
                .imageUrl(url)
                .build();

         ImagenModelDTO imageDto = ImagenModelDTO.builder()
                .idImagen(id)
                .urlImagen(url)
                .build();

         // If no row exists for the id, switchIfEmpty saves the new entity. Either the found row
         // or that saved row then reaches flatMap, gets the URL set and is saved.
         return imageRepository.findByImageId(id)
                 .switchIfEmpty(imageRepository.save(image))
                 .flatMap(existingImage -> {
                     existingImage.setImageUrl(url);
                     return imageRepository.save(existingImage);
                 })
                 .thenReturn(imageDto)
                 .onErrorResume(err -> Mono.error(new CustomException("Error saving image URL: " + err.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR)));
    }

    @Override
    public Mono<String> obtenerIdImagen(String id) {
        // An empty result becomes a NOT_FOUND error rather than an empty Mono. getTemplateById
        // depends on this to fall back to the template without an image.
        return imageRepository.findImageUrlByImageId(id)
                .switchIfEmpty(Mono.error(new CustomException("Imágen no encontrada", HttpStatus.NOT_FOUND)));
    }

    @Override
    public Mono<String> sendMessageFromTemplateCart(CampaignDataDefaultRequest request) {
        String userName = request.getUserName();
        // Each campaign entry is mapped to one template request by the cart builder, and list
        // order is kept. A null getListCamping() throws here, before anything is sent.
        List<WhatsAppTemplateRequest> listWhatsAppTemplateRequest = request.getListCamping().stream()
                .map(WhatsAppTemplateCarBuilderUtil::buildCartTemplateDefault)
                .toList();
        return templateMessageSenderService.sendMessageFromTemplateListItem(listWhatsAppTemplateRequest, userName);
    }

    @Override
    public Mono<String> sendTemplateBatch(CampaignDataRequest request) {
        String userName = request.getUserName();

        // The whole mapping from campaign request to template requests is done by
        // TemplateBatchBuilder. If it yields an empty list, the sender returns a NOT_FOUND error.
        List<WhatsAppTemplateRequest> listWhatsAppTemplateRequest = TemplateBatchBuilder.buildFromCampaignRequest(request);

        return templateMessageSenderService.sendMessageFromTemplateListItem(listWhatsAppTemplateRequest, userName);
    }

}
