/*
 * Uploads a media file to Meta and returns the handle Meta assigns to it. It first downloads the
 * whole file from the given URL into memory. Then it opens an upload session under the phone's
 * appId, declaring the byte count and content type. Finally it posts the bytes to that session and
 * reads the handle from field "h". The steps run one after another through nested flatMaps, so a
 * failure at any step ends the chain with that error, which is logged once at the end.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.lanvedor.campaign.client.meta.service.services.MetaMediaUploadService;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.exceptions.CustomException;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class MetaMediaUploadServiceImpl implements MetaMediaUploadService {

    /**
     * Injected client used for both calls to Meta (session creation and byte upload); the download
     * from fileUrl goes through genericWebClient instead.
     */
    private final WebClient metaWebClient;
    private final WebClient genericWebClient;

    @Value("${whatsapp.meta.api.url}")
    private String metaApiUrl;

    @Value("${whatsapp.meta.api.token}")
    private String defaultToken;

    public MetaMediaUploadServiceImpl(@Qualifier("metaWebClient") WebClient metaWebClient) {
        this.metaWebClient = metaWebClient;
        // bodyToMono(byte[].class) buffers the entire file, so the in-memory limit is raised to 50
        // * 1024 * 1024 = 52,428,800 bytes; a larger download fails with a buffer-limit error.
        this.genericWebClient = WebClient.builder()
                .codecs(c -> c.defaultCodecs().maxInMemorySize(50 * 1024 * 1024))
                .build();
    }

    @Override
    public Mono<String> uploadMedia(String fileUrl, String contentType, BusinessPhone phone) {
        // Only a null phone token falls back to the configured default; a blank but non-null token
        // is used as is.
        String token = phone.getApiToken() != null ? phone.getApiToken() : defaultToken;
        String appId = phone.getAppId();

        // appId is checked before any network call, so a missing or blank appId yields an
        // immediate BAD_REQUEST error without downloading anything.
        if (appId == null || appId.isBlank()) {
            return Mono.error(new CustomException(
                    "El BusinessPhone no tiene appId configurado — requerido para subir media a Meta",
                    HttpStatus.BAD_REQUEST));
        }

        log.info("📤 [META-UPLOAD] Descargando archivo desde: {}", fileUrl);

        return genericWebClient.get()
                .uri(fileUrl)
                .retrieve()
                .bodyToMono(byte[].class)
                .flatMap(fileBytes -> {
                    // The length of the downloaded body becomes file_length of the session
                    // request, so the declared size matches exactly the bytes later sent from
                    // offset 0.
                    int fileLength = fileBytes.length;
                    log.info("📤 [META-UPLOAD] Archivo descargado: {} bytes, tipo: {}", fileLength, contentType);

                    // Strips one trailing slash so that joining with "/" does not produce "//"; a
                    // value ending in "/v1/" becomes ".../v1".
                    String base = metaApiUrl.endsWith("/")
                            ? metaApiUrl.substring(0, metaApiUrl.length() - 1)
                            : metaApiUrl;

                    // For a 2048-byte file of type "image/png" this yields base + "/" + appId +
                    // "/uploads?file_length=2048&file_type=image/png".
                    String sessionUrl = base + "/" + appId
                            + "/uploads?file_length=" + fileLength
                            + "&file_type=" + contentType;

                    return metaWebClient.post()
                            .uri(sessionUrl)
                            .header("Authorization", "OAuth " + token)
                            .retrieve()
                            .bodyToMono(Map.class)
                            .flatMap(sessionResponse -> {
                                Object sessionId = sessionResponse.get("id");
                                // Without an "id" there is no session to upload to, so the chain
                                // fails with BAD_GATEWAY before sending any bytes.
                                if (sessionId == null) {
                                    return Mono.error(new CustomException(
                                            "Meta no devolvió session id en el upload", HttpStatus.BAD_GATEWAY));
                                }
                                log.info("📤 [META-UPLOAD] Sesión creada: {}", sessionId);

                                // The session id returned by Meta is used directly as the path
                                // segment of the upload request.
                                String uploadUrl = base + "/" + sessionId;

                                return metaWebClient.post()
                                        .uri(uploadUrl)
                                        .header("Authorization", "OAuth " + token)
                                        .header("file_offset", "0")
                                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                                        .bodyValue(fileBytes)
                                        .retrieve()
                                        .bodyToMono(Map.class)
                                        .flatMap(uploadResponse -> {
                                            Object handle = uploadResponse.get("h");
                                            // A response without "h" is treated as an upstream
                                            // failure, even if the HTTP call succeeded.
                                            if (handle == null) {
                                                return Mono.error(new CustomException(
                                                        "Meta no devolvió handle tras subir el archivo",
                                                        HttpStatus.BAD_GATEWAY));
                                            }
                                            log.info("✅ [META-UPLOAD] Handle obtenido: {}", handle);
                                            return Mono.just(handle.toString());
                                        });
                            });
                })
                .doOnError(e -> log.error("❌ [META-UPLOAD] Error al subir media a Meta: {}", e.getMessage()));
    }
}
