/*
 * Uploads a base64-encoded file to an external storage service and, when a template name is given,
 * records it as a campaign asset tied to that template for a business phone number. saveFile fills
 * in a missing id and folder, passes the content through media processing, and posts it with a
 * bearer token using the WebClient built in init. It then reads the file URL and external id from
 * the response's "payload" map, falling back to values built from the request. With a template
 * name, linkToTemplate resolves phone number, then catalog template, then an existing or new
 * CampaignAsset, and saves it. init must run before saveFile because the WebClient is only
 * assigned there, and saveFile changes the request DTO it receives.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.StoredFileRequestDto;
import com.lanvedor.campaign.dto.StoredFileResponseDto;
import com.lanvedor.campaign.entity.CampaignAsset;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.CampaignAssetRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.MediaProcessingService;
import com.lanvedor.campaign.service.services.StoredFileService;
import com.lanvedor.campaign.utils.CoreWebClientUtils;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class StoredFileServiceImpl implements StoredFileService {

    private static final Logger log = LoggerFactory.getLogger(StoredFileServiceImpl.class);

    /**
     * Turns the incoming base64 content into the base64 that is actually uploaded; its result
     * replaces the request's base64 before the payload is built.
     */
    private final MediaProcessingService mediaProcessingService;
    private final CoreWebClientUtils coreWebClientUtils;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final CampaignAssetRepository campaignAssetRepository;
    private final BusinessPhoneService businessPhoneService;

    /**
     * Base URL of the external storage service, used by the WebClient and for the fallback asset
     * URL in resolveFileUrl.
     */
    @Value("${app.external.images.url}")
    private String externalImagesUrl;

    /**
     * Folder used when the request has none; defaults to "templates" if the property is not set.
     */
    @Value("${app.stored-file.default-folder:templates}")
    private String defaultFolder;

    /**
     * Assigned only in init, so it is null until the post-construct step has run.
     */
    private WebClient webClient;

    /**
     * Runs after property injection, so externalImagesUrl is already resolved; a missing value
     * makes requireNonNull throw and bean creation fails.
     */
    @PostConstruct
    public void init() {
        // The codec buffer limit is 50 * 1024 * 1024 = 52,428,800 bytes, which caps how large a
        // response body can be held in memory.
        this.webClient = WebClient.builder()
                .baseUrl(Objects.requireNonNull(externalImagesUrl))
                .codecs(configurer -> configurer.defaultCodecs()
                        .maxInMemorySize(50 * 1024 * 1024))
                .build();
    }

    @Override
    public Mono<StoredFileResponseDto> saveFile(StoredFileRequestDto request, String phoneNumber, String token) {
        // A blank template name counts as no template, the same as null.
        boolean hasTemplate = request.getTemplateName() != null && !request.getTemplateName().isBlank();

        // id es obligatorio si se asocia a plantilla;
        // si no se proporciona, se genera un UUID automaticamente
        if (request.getId() == null || request.getId().isBlank()) {
            // A generated id is only allowed for standalone uploads; a template-linked upload must
            // supply its own id or the Mono fails with 400 before any upload happens.
            if (hasTemplate) {
                return Mono.error(new CustomException(
                        "El campo 'id' es obligatorio cuando se envía templateName", HttpStatus.BAD_REQUEST));
            }
            request.setId(UUID.randomUUID().toString());
        }
        // Null or blank folder is replaced, so the external payload always carries a folder value.
        if (request.getFolder() == null || request.getFolder().isBlank()) {
            request.setFolder(defaultFolder);
        }

        log.info("📤 [FILES] Subiendo archivo. ID: {}, Folder: {}, Type: {}, Template: {}, Phone: {}",
                request.getId(), request.getFolder(), request.getContentType(), request.getTemplateName(), phoneNumber);

        // 1. Procesar media y subir al almacenamiento externo
        return mediaProcessingService.processMedia(request.getBase64(), request.getContentType())
                .flatMap(processedBase64 -> {
                    // The processed content is written back into the request so that
                    // buildExternalPayload sends it instead of the original.
                    request.setBase64(processedBase64);
                    // This absolute URL is not used to send the request, which uses the relative
                    // URI against the base URL; it is passed to the helper together with the
                    // operation label, service name, method and payload.
                    String url = externalImagesUrl + "/v1/stored-file/save";
                    Map<String, Object> payload = buildExternalPayload(request);

                    return coreWebClientUtils.handleWebClientResponse(
                            webClient.post()
                                    .uri("/v1/stored-file/save")
                                    .header("Authorization", "Bearer " + token)
                                    .bodyValue(Objects.requireNonNull(payload)),
                            Map.class,
                            "Upload file to External Storage",
                            "FILE_SERVICE",
                            url,
                            "POST",
                            payload)
                            .map(response -> {
                                // The response is requested as a raw Map, so the body has to be
                                // cast to the typed map here.
                                @SuppressWarnings("unchecked")
                                Map<String, Object> body = (Map<String, Object>) response.getBody();
                                // An absent body becomes an empty map, so the resolvers below fall
                                // back to values from the request instead of failing.
                                return body != null ? body : Map.<String, Object>of();
                            });
                })
                .flatMap(externalResponse -> {
                    String fileUrl = resolveFileUrl(externalResponse, request);
                    String externalId = resolveExternalId(externalResponse, request);
                    // Only null is checked, so an empty filename is kept; with no filename the id
                    // is used, for example id "abc" gives filename "abc".
                    String filename = request.getFilename() != null ? request.getFilename() : request.getId();

                    // 2. Si tiene templateName, vincular a CampaignAsset (upsert por templateName y plantilla del catálogo)
                    if (request.getTemplateName() != null && !request.getTemplateName().isBlank()) {
                        // This phone check runs after the file has already been uploaded, so a
                        // missing phone number still leaves the stored file in place while the
                        // Mono fails with 400.
                        if (phoneNumber == null || phoneNumber.isBlank()) {
                            return Mono.error(new CustomException(
                                    "phoneNumber es obligatorio cuando se envía templateName", HttpStatus.BAD_REQUEST));
                        }

                        // The response combines the upload results with the saved asset's id,
                        // template name, catalog id and asset key.
                        return linkToTemplate(request, phoneNumber, fileUrl, filename)
                                .map(asset -> StoredFileResponseDto.builder()
                                        .fileUrl(fileUrl)
                                        .externalId(externalId)
                                        .filename(filename)
                                        .contentType(request.getContentType())
                                        .folder(request.getFolder())
                                        .assetId(asset.getId())
                                        .templateName(asset.getTemplateName())
                                        .templateCatalogId(asset.getTemplateCatalogId())
                                        .assetKey(asset.getAssetKey())
                                        .build());
                    }

                    // Without a template, the response carries only upload data and no asset
                    // fields.
                    log.info("✅ [FILES] Archivo subido sin vinculación a plantilla. URL: {}", fileUrl);
                    return Mono.just(StoredFileResponseDto.builder()
                            .fileUrl(fileUrl)
                            .externalId(externalId)
                            .filename(filename)
                            .contentType(request.getContentType())
                            .folder(request.getFolder())
                            .build());
                });
    }

    /**
     * Upsert chain: each lookup that comes back empty turns into a 404 CustomException, so the
     * asset is only written once both the phone and the template were found.
     */
    private Mono<CampaignAsset> linkToTemplate(StoredFileRequestDto request, String phoneNumber,
                                                String fileUrl, String filename) {
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Número de teléfono no encontrado: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> templateCatalogRepository
                        .findByNameAndBusinessPhoneId(request.getTemplateName(), phone.getId())
                        .switchIfEmpty(Mono.error(new CustomException(
                                "Plantilla '" + request.getTemplateName() + "' no encontrada para el número " + phoneNumber,
                                HttpStatus.NOT_FOUND))))
                .flatMap(template -> {
                    // Only null triggers the default key; a blank asset key from the request is
                    // stored as given.
                    String assetKey = request.getAssetKey() != null
                            ? request.getAssetKey() : "HEADER_MEDIA_LINK";

                    // Buscar asset existente por templateName en la plantilla de este número
                    return campaignAssetRepository.findByTemplateNameAndTemplateCatalogId(request.getTemplateName(), template.getId())
                            .flatMap(existing -> {
                                // UPDATE por templateName y plantilla
                                existing.setFileUrl(fileUrl);
                                // The existing asset keeps its id and template name; only file
                                // data, key and value are overwritten, and the asset value is set
                                // to the file URL again.
                                existing.setFileName(filename);
                                existing.setFileType(request.getContentType());
                                existing.setTemplateCatalogId(template.getId());
                                existing.setAssetKey(assetKey);
                                existing.setAssetValue(fileUrl);
                                return campaignAssetRepository.save(existing);
                            })
                            .switchIfEmpty(Mono.defer(() -> {
                                // CREATE si no existe ninguno con ese templateName para esta plantilla
                                CampaignAsset newAsset = CampaignAsset.builder()
                                        .templateCatalogId(template.getId())
                                        .templateName(request.getTemplateName())
                                        .fileName(filename)
                                        .fileUrl(fileUrl)
                                        .fileType(request.getContentType())
                                        .assetKey(assetKey)
                                        .assetValue(fileUrl)
                                        .build();
                                // Mono.defer means the new entity is built and saved only when the
                                // lookup emitted nothing, not when the chain is assembled.
                                return campaignAssetRepository.save(Objects.requireNonNull(newAsset));
                            }));
                })
                .doOnSuccess(a -> log.info("✅ [FILES] Asset vinculado a plantilla '{}' (catalogId: {})",
                        request.getTemplateName(), a.getTemplateCatalogId()));
    }

    /**
     * Only id, base64, contentType and folder are sent; filename, template name and asset key stay
     * local.
     */
    private Map<String, Object> buildExternalPayload(StoredFileRequestDto request) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", request.getId());
        payload.put("base64", request.getBase64());
        payload.put("contentType", request.getContentType());
        payload.put("folder", request.getFolder());
        return payload;
    }

    /**
     * Reads payload.id from the storage response, for example {"payload":{"id":7}} gives "7"; if
     * payload is missing, not a map, or has no id, the request id is returned.
     */
    private String resolveExternalId(Map<String, Object> externalResponse, StoredFileRequestDto request) {
        if (externalResponse != null) {
            Object payload = externalResponse.get("payload");
            if (payload instanceof Map) {
                Object id = ((Map<?, ?>) payload).get("id");
                if (id != null) return id.toString();
            }
        }
        return request.getId();
    }

    /**
     * Uses payload.path when present; otherwise builds the URL from the base URL, so id "abc"
     * gives "<base>/v1/stored-file/assets/abc".
     */
    private String resolveFileUrl(Map<String, Object> externalResponse, StoredFileRequestDto request) {
        if (externalResponse != null) {
            Object payload = externalResponse.get("payload");
            if (payload instanceof Map) {
                Object path = ((Map<?, ?>) payload).get("path");
                if (path != null) return path.toString();
            }
        }
        return externalImagesUrl + "/v1/stored-file/assets/" + request.getId();
    }

    public StoredFileServiceImpl(final MediaProcessingService mediaProcessingService, final CoreWebClientUtils coreWebClientUtils, final TemplateCatalogRepository templateCatalogRepository, final CampaignAssetRepository campaignAssetRepository, final BusinessPhoneService businessPhoneService) {
        this.mediaProcessingService = mediaProcessingService;
        this.coreWebClientUtils = coreWebClientUtils;
        this.templateCatalogRepository = templateCatalogRepository;
        this.campaignAssetRepository = campaignAssetRepository;
        this.businessPhoneService = businessPhoneService;
    }
}
