/*
 * Declares the reactive WhatsApp client contract used by the campaign services. Template listing,
 * template sends, conversation analytics and media lookup return parsed models or strings. The
 * text, image, video, document and audio senders instead return the raw ResponseEntity<String>, so
 * callers can inspect the status and body themselves.
 */
package com.lanvedor.campaign.client.whatsapp.service;

import com.lanvedor.campaign.client.whatsapp.models.FileMessageRequest;
import com.lanvedor.campaign.client.whatsapp.models.FileModelWhatsapp;
import com.lanvedor.campaign.client.whatsapp.models.TextMessageRequest;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.TemplateData;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;

import java.util.Date;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ApiWhatsAppService {

  Mono<TemplateData> getTemplates();

  /**
   * Typed as Object, so any request body shape is accepted here.
   */
  Mono<String> sendMessageTemplateToWhatsAppAPI(Object requestTemplate);

  Mono<String> sendMessageTemplate(WhatsAppCampaignModel objet);

  Mono<ConversationSummaryResponse> getConversationSummary(Date fechaInicio, Date fechaFin);

  /**
   * Takes a download URL and yields the file metadata model, not the file bytes.
   */
  Mono<FileModelWhatsapp> downloadMediaFile(String urlDownload);

  Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest requestMessage);

  Mono<ResponseEntity<String>> sendImageMessage(FileMessageRequest requestFile);

  Mono<ResponseEntity<String>> sendVideoMessage(FileMessageRequest requestFile);

  Mono<ResponseEntity<String>> sendDocumentMessage(FileMessageRequest requestFile);

  Mono<ResponseEntity<String>> sendAudioMessage(FileMessageRequest requestFile);
}
