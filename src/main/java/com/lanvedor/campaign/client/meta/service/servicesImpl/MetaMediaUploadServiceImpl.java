/*
 * Moves a media file into Meta's resumable upload API and returns the handle Meta issues for it.
 * The source URL may first be rewritten onto the configured external images base, and that rewrite
 * also decides whether the download uses a plain WebClient or the load-balanced one. The
 * downloaded bytes then drive two chained Meta calls. The first opens an upload session on the
 * app's uploads edge with the file length and type. The second posts the bytes to that session at
 * offset 0, and its reply carries the handle under "h". A failure anywhere along the chain is
 * logged and propagated to the caller.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.lanvedor.campaign.client.meta.service.services.MetaMediaUploadService;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.exceptions.CustomException;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class MetaMediaUploadServiceImpl implements MetaMediaUploadService {

    private static final Logger log = LoggerFactory.getLogger(MetaMediaUploadServiceImpl.class);

    /**
     * Used only for the two Meta upload calls; its buffer limits are whatever that injected bean
     * carries.
     */
    private final WebClient metaWebClient;
    private final WebClient genericWebClient;
    private final WebClient loadBalancedWebClient;

    @Value("${whatsapp.meta.api.url}")
    private String metaApiUrl;

    @Value("${whatsapp.meta.api.token}")
    private String defaultToken;

    @Value("${app.external.images.url}")
    private String externalImagesUrl;

    public MetaMediaUploadServiceImpl(@Qualifier("metaWebClient") WebClient metaWebClient,
                                    WebClient.Builder loadBalancedWebClientBuilder) {
        this.metaWebClient = metaWebClient;
        // Both download clients accept bodies of up to 50 MB in memory; a larger file makes
        // bodyToMono(byte[].class) fail with a buffer-limit error before any Meta call is made.
        int maxSize = 50 * 1024 * 1024; // 50 MB
        this.genericWebClient = WebClient.builder()
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(maxSize))
                .build();
        // Built from the injected builder, so it keeps that builder's settings and filters, with
        // the same 50 MB codec limit added.
        this.loadBalancedWebClient = loadBalancedWebClientBuilder
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(maxSize))
                .build();
    }

    @Override
    public Mono<String> uploadMedia(String fileUrl, String contentType, BusinessPhone business) {
        String token = business.getApiToken() != null ? business.getApiToken() : defaultToken;
        String appId = business.getAppId();

        // The upload session is opened under the app id, so a null or blank one fails fast with
        // 400, before anything is downloaded.
        if (appId == null || appId.isBlank()) {
            return Mono.error(new CustomException(
                    "El BusinessPhone no tiene appId configurado — requerido para subir media a Meta",
                    HttpStatus.BAD_REQUEST));
        }

        // 0. Resolve dynamic URL if it matches the external images base URL (supports localhost, IPs, etc.)
        String targetUrl = fileUrl;
        WebClient clientToUse = genericWebClient;
        try {
            if (fileUrl != null && externalImagesUrl != null) {
                URI fileUri = new URI(fileUrl);
                URI baseUri = new URI(externalImagesUrl);
                
                String basePath = baseUri.getPath();
                // An empty base path or a base path of "/" would match every incoming path, so the
                // rewrite happens only when the base has a real path segment.
                if (basePath != null && !basePath.isEmpty() && !basePath.equals("/")) {
                    String incomingPath = fileUri.getPath();
                    // The first occurrence of the base path marks where the relative part starts;
                    // with base path "/media" and incoming path "/x/media/a/b.png" the remainder
                    // is "/a/b.png". Only the path is carried over, so any query string on the
                    // incoming URL is dropped.
                    if (incomingPath != null && incomingPath.contains(basePath)) {
                        int idx = incomingPath.indexOf(basePath);
                        String relativePath = incomingPath.substring(idx + basePath.length());
                        
                        String normalizedBase = externalImagesUrl;
                        if (normalizedBase.endsWith("/")) {
                            normalizedBase = normalizedBase.substring(0, normalizedBase.length() - 1);
                        }
                        
                        // A slash is added only when the remainder lacks one, keeping exactly one
                        // separator; base path "/media/" leaves "a/b.png", which becomes the base
                        // without its trailing slash plus "/a/b.png".
                        if (relativePath.startsWith("/")) {
                            targetUrl = normalizedBase + relativePath;
                        } else {
                            targetUrl = normalizedBase + "/" + relativePath;
                        }
                        
                        // Check if we should use the load balanced client
                        URI targetUri = new URI(targetUrl);
                        String host = targetUri.getHost();
                        if (targetUrl.startsWith("lb://") || (host != null && !host.contains(".") && !host.equalsIgnoreCase("localhost"))) {
                            clientToUse = loadBalancedWebClient;
                        }
                        
                        log.info("🔄 [META-UPLOAD] Resolved dynamic URL to: {}", targetUrl);
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure undoes any partial rewrite, so the download uses the untouched
            // original URL through the plain client.
            log.error("⚠️ [META-UPLOAD] Error resolving dynamic URL, falling back to original: {}", e.getMessage());
            targetUrl = fileUrl;
            clientToUse = genericWebClient;
        }

        final String finalUrl = targetUrl;

        // 1. Descargar el archivo desde la URL pública
        if (clientToUse == genericWebClient) {
            log.info("📤 [META-UPLOAD] Descargando archivo desde: {}", finalUrl);
        }

        return clientToUse.get()
                .uri(finalUrl)
                .retrieve()
                .bodyToMono(byte[].class)
                .flatMap(fileBytes -> {
                    int fileLength = fileBytes.length;
                    log.info("📤 [META-UPLOAD] Archivo descargado: {} bytes, tipo: {}", fileLength, contentType);

                    // 2. Crear sesión de upload en Meta
                    String baseUrl = metaApiUrl.endsWith("/")
                            ? metaApiUrl.substring(0, metaApiUrl.length() - 1)
                            : metaApiUrl;

                    // file_length is the downloaded byte count, and file_type is the caller's
                    // content type appended as given.
                    String createSessionUrl = baseUrl + "/" + appId + "/uploads"
                            + "?file_length=" + fileLength
                            + "&file_type=" + contentType;

                    // Both upload calls send an "OAuth" authorization scheme rather than the
                    // Bearer scheme used for other Meta calls.
                    return metaWebClient.post()
                            .uri(createSessionUrl)
                            .header(HttpHeaders.AUTHORIZATION, "OAuth " + token)
                            .retrieve()
                            .bodyToMono(Map.class)
                            .flatMap(sessionResponse -> {
                                // A session reply without an id ends the chain with 502, since the
                                // bytes would have no session to go to.
                                Object sessionId = sessionResponse.get("id");
                                if (sessionId == null) {
                                    return Mono.error(new CustomException(
                                            "Meta no devolvió session id en el upload",
                                            HttpStatus.BAD_GATEWAY));
                                }
                                log.info("📤 [META-UPLOAD] Sesión creada: {}", sessionId);

                                // 3. Subir el binario a la sesión
                                String uploadUrl = baseUrl + "/" + sessionId;
                                // The whole file goes in a single request starting at file_offset
                                // 0, as raw octet-stream bytes.
                                return metaWebClient.post()
                                        .uri(uploadUrl)
                                        .header(HttpHeaders.AUTHORIZATION, "OAuth " + token)
                                        .header("file_offset", "0")
                                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                                        .bodyValue(fileBytes)
                                        .retrieve()
                                        .bodyToMono(Map.class)
                                        .flatMap(uploadResponse -> {
                                            // The "h" value is the handle returned to the caller
                                            // as a string; a reply without it ends the upload with
                                            // 502.
                                            Object handle = uploadResponse.get("h");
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
