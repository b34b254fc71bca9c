/*
 * Copies the template list fetched through ApiWhatsAppService into WhatsAppTemplate objects and
 * finds one by id, attaching the image URL stored in ImageRepository under that same id.
 * getTemplateById builds on getTemplates and obtenerIdImagen, so each lookup refetches the full
 * list and then makes one repository read. guardarUrlImagen inserts or updates that image record.
 * sendTemplateBatch turns a campaign request into a list of template requests and hands them to
 * TemplateMessageSenderService along with the user name. Failures become CustomException values
 * that carry an HTTP status.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class TemplateServiceImpl implements TemplateService {

    private static final Logger log = LoggerFactory.getLogger(TemplateServiceImpl.class);

    private final ImageRepository imageRepository;
    private final ApiWhatsAppService whatsAppService;
    private final TemplateMessageSenderService templateMessageSenderService;

    @Override
    public Mono<List<WhatsAppTemplate>> getTemplates() {
        log.info("FILTER ALL TEMPLATES");
        // Each call fetches the full list remotely. A null response or a null data list yields an
        // empty list rather than an error.
        return whatsAppService.getTemplates()
                .flatMap(data -> {
                    // Any exception while copying is logged and replaced by a generic
                    // RuntimeException, so the caller gets no cause. An example is a template
                    // whose components list is null, which throws when iterated.
                    try {
                        List<WhatsAppTemplate> templates = new ArrayList<>();
                        if (data == null || data.getData() == null) {
                            return Mono.just(templates);
                        }
                        for (TemplateData.Template templateNode : data.getData()) {

                            WhatsAppTemplate template = new WhatsAppTemplate();

                            // Only name, language, status, category and id are copied from each
                            // template node.
                            template.setName(templateNode.getName());
                            template.setLanguage(templateNode.getLanguage());
                            template.setStatus(templateNode.getStatus());
                            template.setCategory(templateNode.getCategory());
                            template.setId(templateNode.getId());

                            List<WhatsAppTemplate.Component> components = new ArrayList<>();
                            // Only type, text and format are copied from each component.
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
        // The id match runs in memory over the whole list and takes the first hit, so duplicate
        // ids resolve to the earliest template in the list.
        Mono<WhatsAppTemplate> monoTemplate = getTemplates()
                .flatMapMany(Flux::fromIterable)
                .filter(template -> template.getId().equals(id))
                .next()
                .onErrorResume(err -> {
                    log.error("Error retrieving template by ID: {}, Err:{}", id, err);
                    return Mono.error(new CustomException("Ocurrió un error al obtener la plantilla",
                            HttpStatus.BAD_REQUEST));
                })
                .switchIfEmpty(Mono.error(new CustomException("Plantilla no encontrada", HttpStatus.NOT_FOUND)));
        // The image is optional. If the lookup fails, including the 404 obtenerIdImagen emits when
        // no record exists, the template is still returned, only without fileUrl.
        return monoTemplate.flatMap( tem -> {
            return obtenerIdImagen(tem.getId())
                    .flatMap(imgUrl -> {
                        tem.setFileUrl(imgUrl);
                        return Mono.just(tem);
                    }).onErrorResume(err -> Mono.just(tem));
        });
    }

    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {
        // Passes both dates to the client unchanged, with no range or null checks here.
        return whatsAppService.getConversationSummary(fecha_inicio, fecha_fin);
    }

    @Override
    public Mono<ImagenModelDTO> guardarUrlImagen(String id, String url) {
        TImage image = TImage.builder().imageId(id).imageUrl(url).build();
        // The returned DTO echoes the arguments, not what the repository stored.
        ImagenModelDTO imageDto = ImagenModelDTO.builder().idImagen(id).urlImagen(url).build();
        // When no record exists for id, switchIfEmpty saves the new image. Its result then flows
        // into flatMap, which sets the URL and saves again, so a new id is written twice and an
        // existing one is updated once. Any error is wrapped as a 500 CustomException that carries
        // the original message.
        return imageRepository.findByImageId(id)
                        .switchIfEmpty(imageRepository.save(image))
                        .flatMap( existingImage -> {
                            existingImage.setImageUrl(url);
                            return imageRepository.save(existingImage);
                        })
                        .thenReturn(imageDto)
                .onErrorResume(err -> Mono.error(new CustomException("Error saving image URL: " + err.getMessage(),
                        HttpStatus.INTERNAL_SERVER_ERROR)));
    }

    @Override
    public Mono<String> obtenerIdImagen(String id) {
        // An empty result is turned into a 404 CustomException, so callers such as getTemplateById
        // see a missing image as an error they can recover from.
        return imageRepository.findImageUrlByImageId(id)
                .switchIfEmpty(Mono.error(new CustomException("Imágen no encontrada", HttpStatus.NOT_FOUND)));
    }

    @Override
    public Mono<String> sendTemplateBatch(CampaignDataRequest request) {
        String userName = request.getUserName();
        // TemplateBatchBuilder expands the request into the list of template requests. The
        // sender's resulting string is returned unchanged.
        List<WhatsAppTemplateRequest> listWhatsAppTemplateRequest = TemplateBatchBuilder.buildFromCampaignRequest(request);
        return templateMessageSenderService.sendMessageFromTemplateListItem(listWhatsAppTemplateRequest, userName);
    }

    public TemplateServiceImpl(final ImageRepository imageRepository, final ApiWhatsAppService whatsAppService, final TemplateMessageSenderService templateMessageSenderService) {
        this.imageRepository = imageRepository;
        this.whatsAppService = whatsAppService;
        this.templateMessageSenderService = templateMessageSenderService;
    }

}
