/*
 * Declares two reactive message hand-offs that return HTTP responses: extracted data sent to TAS,
 * and a TSA request model sent on to WhatsApp.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.ExtractData;
import com.lanvedor.campaign.data.tsa.RequestMessageModel;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ThinkAgentService {

    Mono<ResponseEntity<String>> sendMessageToTAS(ExtractData data);

    Mono<ResponseEntity<?>> sendMessageToWhatsappFromTSA(RequestMessageModel data);
}
