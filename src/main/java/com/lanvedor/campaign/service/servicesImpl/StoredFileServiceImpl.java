package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.StoredFileRequestDto;
import com.lanvedor.campaign.dto.StoredFileResponseDto;
import com.lanvedor.campaign.entity.CampaignAsset;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignAssetService;
import com.lanvedor.campaign.service.services.MediaProcessingService;
import com.lanvedor.campaign.service.services.StoredFileService;
import com.lanvedor.campaign.utils.CoreWebClientUtils;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Implementación de StoredFileService.
 *
 * Flujo:
 * 1. Sube el archivo al servicio externo (por id) → obtiene URL
 * 2. Si se proporcionó templateName → guarda el asset en campaign_assets
 *    y lo vincula al TemplateCatalog correspondiente.
 */
@Slf4j
@Service

@RequiredArgsConstructor
public class StoredFileServiceImpl implements StoredFileService {

    private final MediaProcessingService mediaProcessingService;
    private final CoreWebClientUtils coreWebClientUtils;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final CampaignAssetService campaignAssetService;
    private final BusinessPhoneService businessPhoneService;
    
    // 🔗 Load-balanced WebClient para comunicación con MANAGER-FILES
    private final WebClient.Builder loadBalancedWebClientBuilder;
    
    // Cliente que se inicializa en @PostConstruct
    private WebClient webClient;

    /**
     * This property has no default, so startup fails if it is not set.
     */
    @Value("${app.external.images.url}")
    private String externalImagesUrl;

    /**
     * A blank or missing folder in the request is replaced by this value, which defaults to
     * "templates".
     */
    @Value("${app.stored-file.default-folder:templates}")
    private String defaultFolder;

    /**
     * This runs once after injection. Both branches allow response bodies up to 50 * 1024 * 1024 =
     * 52,428,800 bytes in memory, because base64 media can exceed the default codec buffer.
     */
    @PostConstruct
    public void init() {
        // Si externalImagesUrl usa service discovery (http://MANAGER-FILES o lb://),
        // usar el builder load-balanced
        if (externalImagesUrl != null && (externalImagesUrl.startsWith("http://MANAGER-FILES") || externalImagesUrl.startsWith("lb://"))) {
            log.info("🔗 [FILES] Using load-balanced WebClient for external storage: {}", externalImagesUrl);
            webClient = loadBalancedWebClientBuilder
                    .baseUrl(externalImagesUrl)
                    .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(50 * 1024 * 1024))
                    .build();
        } else {
            // Para URLs directas usar WebClient.builder()
            log.info("🔗 [FILES] Using standard WebClient for external storage: {}", externalImagesUrl);
            // A null URL only reaches this branch, and it throws here at startup rather than on
            // the first upload.
            webClient = WebClient.builder()
                    .baseUrl(Objects.requireNonNull(externalImagesUrl))
                    .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(50 * 1024 * 1024))
                    .build();
        }
    }

    @Override
    public Mono<StoredFileResponseDto> saveFile(StoredFileRequestDto request,
            String phoneNumber,
            String token) {

        // Reglas de ID:
        // - Si se envía templateName → el id es obligatorio
        // - Si NO se envía templateName → se genera un UUID automáticamente
        boolean hasTemplate = request.getTemplateName() != null && !request.getTemplateName().isBlank();

        // The id is mandatory with a template because the asset is linked by it. Without a
        // template a random UUID is written back into the request, so later steps and the fallback
        // URL all see the same id.
        if (request.getId() == null || request.getId().isBlank()) {
            if (hasTemplate) {
                return Mono.error(new CustomException(
                        "El campo 'id' es obligatorio cuando se envía templateName",
                        HttpStatus.BAD_REQUEST));
            }
            // Sin templateName → generar UUID automático
            request.setId(UUID.randomUUID().toString());
        }

        // Folder efectivo (si no se especificó, usar el de config)
        if (request.getFolder() == null || request.getFolder().isBlank()) {
            request.setFolder(defaultFolder);
        }

        log.info("📤 [FILES] Subiendo archivo. ID: {}, Folder: {}, Type: {}, Template: {}, Phone: {}",
                request.getId(), request.getFolder(),
                request.getContentType(), request.getTemplateName(), phoneNumber);

        // 1. Procesar media
        return mediaProcessingService.processMedia(request.getBase64(), request.getContentType())
                .flatMap(processedBase64 -> {
                    // Overwrites the original base64 on the request, so the payload built next
                    // carries the processed media, not the raw input.
                    request.setBase64(processedBase64);

                    // 2. Subir al servicio externo
                    // Endpoint del servicio: POST /v1/stored-file/save
                    // Payload: { id, base64, contentType, folder }
                    String url = externalImagesUrl + "/v1/stored-file/save";

                    // Built only after processing, since it reads the updated base64 and the
                    // folder resolved above.
                    Map<String, Object> payload = buildExternalPayload(request);

                    // The request itself uses a relative URI resolved against the client's base
                    // URL. The full url string and payload are passed to the handler as separate
                    // arguments.
                    return coreWebClientUtils
                            .handleWebClientResponse(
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
                                @SuppressWarnings("unchecked")
                                Map<String, Object> body = (Map<String, Object>) response.getBody();
                                // A null response body becomes an empty map, so the resolvers
                                // below take their fallbacks (request id, constructed URL) instead
                                // of failing.
                                return body != null ? body : Map.<String, Object>of();
                            });
                })
                .flatMap(externalResponse -> {
                    // payload.path from the response takes priority. Otherwise a URL is derived
                    // from the base URL and the id.
                    String fileUrl = resolveFileUrl(externalResponse, request);
                    // externalId = el id devuelto por el servicio externo, o el del request
                    // si la respuesta no lo incluye.
                    String externalId = resolveExternalId(externalResponse, request);
                    // The filename falls back to the id, which is always non-blank here because of
                    // the earlier id check.
                    String filename = request.getFilename() != null ? request.getFilename() : request.getId();

                    // 3. Si hay templateName → vincular al asset del catálogo
                    if (request.getTemplateName() != null && !request.getTemplateName().isBlank()) {
                        // The phone number is only validated on the template path. By this point
                        // the upload has already completed, so an error here still leaves the file
                        // stored externally.
                        if (phoneNumber == null || phoneNumber.isBlank()) {
                            return Mono.error(new CustomException(
                                    "phoneNumber es obligatorio cuando se envía templateName",
                                    HttpStatus.BAD_REQUEST));
                        }

                        // The response combines file data from the upload with asset data from the
                        // saved record. If the link fails, the whole Mono errors and no response
                        // is built.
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

                    // 4. Si NO hay templateName → devolver solo la info del archivo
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
     * Busca la plantilla del catálogo por templateName + phoneNumber y guarda
     * un asset con la URL del archivo vinculado a ella.
     */
    private Mono<CampaignAsset> linkToTemplate(StoredFileRequestDto request,
            String phoneNumber,
            String fileUrl,
            String filename) {

        // Buscar el número de teléfono en la base de datos
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Número de teléfono no encontrado: " + phoneNumber,
                        HttpStatus.NOT_FOUND)))
                // Buscar la plantilla en el catálogo por nombre + businessPhoneId
                .flatMap(phone -> templateCatalogRepository
                        .findByNameAndBusinessPhoneId(request.getTemplateName(), phone.getId())
                        .switchIfEmpty(Mono.error(new CustomException(
                                "Plantilla '" + request.getTemplateName()
                                        + "' no encontrada para el número " + phoneNumber,
                                HttpStatus.NOT_FOUND))))
                // Construir el asset y guardarlo para la plantilla
                .flatMap(template -> {
                    // A null assetKey defaults to HEADER_MEDIA_LINK. A blank string is kept as
                    // given.
                    String assetKey = request.getAssetKey() != null
                            ? request.getAssetKey()
                            : "HEADER_MEDIA_LINK";

                    // assetValue and fileUrl deliberately hold the same URL.
                    CampaignAsset asset = CampaignAsset.builder()
                            .templateCatalogId(template.getId())
                            .templateName(request.getTemplateName())
                            .fileName(filename)
                            .fileUrl(fileUrl)
                            .fileType(request.getContentType())
                            .assetKey(assetKey)
                            .assetValue(fileUrl)
                            .build();

                    // The asset is saved under the id of the catalog template found for this name
                    // and phone, not under any id from the request.
                    return campaignAssetService.save(template.getId(), asset);
                })
                .doOnSuccess(savedAsset -> log.info(
                        "✅ [FILES] Asset vinculado a plantilla '{}' (catalogId: {})",
                        request.getTemplateName(), savedAsset.getTemplateCatalogId()));
    }

    /**
     * Construye el payload que se envía al servicio externo de almacenamiento:
     * { id, base64, contentType, folder }
     */
    private Map<String, Object> buildExternalPayload(StoredFileRequestDto request) {
        // A HashMap accepts null values, so a null contentType or base64 is still sent as a key
        // instead of throwing.
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", request.getId());
        payload.put("base64", request.getBase64());
        payload.put("contentType", request.getContentType());
        payload.put("folder", request.getFolder());
        return payload;
    }

    /**
     * Extrae el id devuelto por el servicio externo.
     * Si la respuesta incluye payload.id lo usa; si no, usa el id del request.
     */
    private String resolveExternalId(Map<String, Object> externalResponse, StoredFileRequestDto request) {
        // Only a nested payload map with a non-null id counts. Any other shape falls back to the
        // request id.
        if (externalResponse != null) {
            Object payload = externalResponse.get("payload");
            if (payload instanceof Map) {
                Object id = ((Map<?, ?>) payload).get("id");
                if (id != null)
                    return id.toString();
            }
        }
        return request.getId();
    }

    /**
     * Extrae la URL/path del archivo de la respuesta del servicio externo
     * (payload.path).
     * Si no se puede extraer, devuelve una URL construida a partir del id.
     */
    private String resolveFileUrl(Map<String, Object> externalResponse, StoredFileRequestDto request) {
        if (externalResponse != null) {
            // Buscar payload.path
            Object payload = externalResponse.get("payload");
            if (payload instanceof Map) {
                Object path = ((Map<?, ?>) payload).get("path");
                if (path != null)
                    return path.toString();
            }
        }

        // Fallback: construir URL a partir del id y baseUrl
        return externalImagesUrl + "/v1/stored-file/assets/" + request.getId();
    }
}
