/*
 * Notifies an external endpoint when the application becomes ready and again when it shuts down.
 * Both hooks ask BusinessPhoneService for a payload (true at startup, false at shutdown) and POST
 * it as JSON to the registration.notify.url property through the whatsappWebClient WebClient.
 * Startup sends asynchronously and only logs the outcome. Shutdown blocks until the call ends, so
 * the notification finishes before the bean is destroyed.
 */
package com.lanvedor.campaign.server;

import com.lanvedor.campaign.client.utils.WebClientUtils;
import com.lanvedor.campaign.dto.phone.BusinessPhoneDTO;
import com.lanvedor.campaign.service.BusinessPhoneService;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class LifecycleService {

    private static final Logger log = LoggerFactory.getLogger(LifecycleService.class);

    private final BusinessPhoneService businessPhoneService;
    private final Environment environment;
    private final WebClient webClient;

    public LifecycleService(@Qualifier("whatsappWebClient") WebClient webClient,
                            final BusinessPhoneService businessPhoneService, Environment environment) {
        this.webClient = webClient;
        this.businessPhoneService = businessPhoneService;
        this.environment = environment;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onStartup() {
        // The URL is read from the environment when the event fires, not at construction.
        String STARTUP_URL = environment.getProperty("registration.notify.url");
        log.info("🚀 WebFlux - Startup event detectado. Enviando notificación reactiva...");
        // subscribe returns at once, so readiness is not held up by the POST. A failure is only
        // logged, with no retry.
        businessPhoneService.getStateServer4notify(true)
                .flatMap(payload -> sendNotification(STARTUP_URL, payload))
                .subscribe(
                        ok -> log.info("✅ Notificación de startup enviada"),
                        err -> log.error("❌ Error notificando en startup: {}", err.getMessage())
                );
    }

    @PreDestroy
    public void onShutdown() {
        String SHUTDOWN_URL = environment.getProperty("registration.notify.url");
        log.info("⛔ WebFlux - Shutdown detectado. Enviando notificación reactiva...");
        try {
            // block() holds the shutdown hook until the POST finishes or fails. An error is logged
            // by doOnError, then rethrown by block and caught below, so a failed notification does
            // not escape onShutdown.
            businessPhoneService.getStateServer4notify(false)
                    .flatMap(payload -> sendNotification(SHUTDOWN_URL, payload))
                    .doOnSuccess(v -> log.info("✅ Notificación de shutdown enviada"))
                    .doOnError(err -> log.error("❌ Error notificando en shutdown: {}", err.getMessage()))
                    .block();
        } catch (Exception e) {
            log.error("❌ Excepción al enviar notificación en shutdown: {}", e.getMessage(), e);
        }
    }


    /**
     * Sends the POST through WebClientUtils.handleWebClientResponse with Void.class and a label.
     * then() drops any value, so the Mono only signals completion or error.
     */
    private Mono<Void> sendNotification(String url, BusinessPhoneDTO body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        log.info("payload: {}", body);
        return WebClientUtils.handleWebClientResponse(webClient.post().uri(url)
                        .headers(httpHeaders -> httpHeaders.addAll(headers))
                        .bodyValue(body), Void.class,
                "LifecycleService Notification"
                )
                .then();
    }
}
