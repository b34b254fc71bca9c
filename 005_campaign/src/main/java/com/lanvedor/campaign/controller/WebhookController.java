package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.data.tsa.RequestMessageModel;
import com.lanvedor.campaign.service.ThinkAgentService;
import com.lanvedor.campaign.service.WebhookService;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("webhook")
@Slf4j
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Data
@RequiredArgsConstructor
public class WebhookController {

  Environment env;
  WebhookService webhookService;
  ThinkAgentService thinkAgentService;

  // 1. This endpoint is for verifying the webhook with WhatsApp
  // Esta ruta se usa para verificar el webhook de WhatsApp
  @GetMapping("")
  public Mono<ResponseEntity<String>> verifyWebhook(
      @RequestParam(name = "hub.verify_token", required = false) String verifyToken,
      @RequestParam(name = "hub.challenge", required = false) String challenge) {
    log.info("Verificando webhook con challenge: {}", challenge);

    // The expected token is read from the whatsapp.verify.token property.
    final String VERIFY_TOKEN = env.getProperty("whatsapp.verify.token");

    // The configured token is the receiver, so a request with no hub.verify_token is simply
    // unequal and gets 403.
    if (VERIFY_TOKEN.equals(verifyToken)) {
      // The challenge is echoed back unchanged with 200, which is the reply WhatsApp expects to
      // complete verification.
      return Mono.just(new ResponseEntity<>(challenge, HttpStatus.OK));
    }

    log.error("Error de verificación: token no coincide");
    return Mono.just(new ResponseEntity<>("Error de verificación", HttpStatus.FORBIDDEN));
  }

  // 2. This endpoint is for receiving messages from WhatsApp
  // Esta ruta es para recibir mensajes de WhatsApp
  @PostMapping("")
  public Mono<ResponseEntity<?>> handleWebhook(@RequestBody Object userResponse) {
    // The body is typed as Object, so any JSON shape is accepted and passed to the service as it
    // arrived.
    log.info("📩 Webhook recibido: {}", userResponse);
    return webhookService.handleWebhook(userResponse);
  }

  /**
   * Receives a message from TSA and forwards it to WhatsApp.
   *
   * @param userResponse incoming TSA message
   * @return ResponseEntity<?>
   */
  @PostMapping("/tsa/message")
  public Mono<ResponseEntity<?>> handleTsaWebhook(@RequestBody RequestMessageModel userResponse) {
    log.info("Incomming TSA webhook: {}", userResponse);
    return thinkAgentService.sendMessageToWhatsappFromTSA(userResponse);
  }
}
