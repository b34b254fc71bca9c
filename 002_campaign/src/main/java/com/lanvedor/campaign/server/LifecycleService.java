/*
 * Tells an external registration endpoint when this service comes up and goes down. Both hooks
 * fetch a BusinessPhoneDTO from BusinessPhoneService, passing true at startup and false at
 * shutdown. Each one POSTs that DTO as JSON through sendNotification to the URL in property
 * registration.notify.url. Startup sends without waiting, while shutdown blocks until the request
 * finishes so the closing context does not cut it off.
 */
package com.lanvedor.campaign.server;

import com.lanvedor.campaign.client.utils.WebClientUtils;
import com.lanvedor.campaign.dto.phone.BusinessPhoneDTO;
import com.lanvedor.campaign.service.BusinessPhoneService;

import jakarta.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class LifecycleService {

    private final WebClient.Builder webClientBuilder;
    private final BusinessPhoneService businessPhoneService;
    private final Environment environment;

    /**
     * Builds a fresh WebClient from the injected builder on every call; sendNotification uses it
     * once per request.
     */
    private WebClient webClient() {
        return webClientBuilder.build();
    }

    /**
     * Evento que se dispara cuando la app está lista
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onStartup() {

        final String STARTUP_URL = environment.getProperty("registration.notify.url");

        log.info("🚀 WebFlux - Startup event detectado. Enviando notificación reactiva...");

        // subscribe() starts the chain in the background and returns at once, so startup does not
        // wait. If the service yields no phone, flatMap never runs and neither log line fires.
        businessPhoneService.getStateServer4notify(true)
                .flatMap(payload -> sendNotification(STARTUP_URL, payload))
                .subscribe(
                        ok -> log.info("✅ Notificación de startup enviada"),
                        err -> log.error("❌ Error notificando en startup: {}", err.getMessage())
                );
    }

    /**
     * Evento que se dispara antes de que la app se apague.
     * Espera a que la notificación termine antes de continuar.
     */
    @PreDestroy
    public void onShutdown() {

        final String SHUTDOWN_URL = environment.getProperty("registration.notify.url");

        log.info("⛔ WebFlux - Shutdown detectado. Enviando notificación reactiva...");

        try {
            // block() keeps the destroy callback waiting for the result; an error is logged by
            // doOnError, then rethrown by block and caught below.
            businessPhoneService.getStateServer4notify(false)
                    .flatMap(payload -> sendNotification(SHUTDOWN_URL, payload))
                    .doOnSuccess(v -> log.info("✅ Notificación de shutdown enviada"))
                    .doOnError(err -> log.error("❌ Error notificando en shutdown: {}", err.getMessage()))
                    .block(); // se ejecuta, pero si falla NO retiene el shutdown
        } catch (Exception e) {
            log.error("❌ Excepción al enviar notificación en shutdown: {}", e.getMessage(), e);
        }
    }

    /**
     * Sends the DTO as a JSON POST body and returns a Mono that completes once the response is
     * handled; then() drops any response value, so callers see only completion or error.
     */
    private Mono<Void> sendNotification(String url, BusinessPhoneDTO body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        log.info("payload: {}", body);
        var responseMono = WebClientUtils.handleWebClientResponse(
                webClient().post()
                        .uri(url)
                        .headers(httpHeaders -> httpHeaders.addAll(headers))
                        .bodyValue(body),
                Void.class,
                "LifecycleService Notification"
        );

        return responseMono.then();
    }
}
