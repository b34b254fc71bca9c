/*
 * Mongo document mapped to the campaign_model collection, holding one outgoing message's template,
 * conversation, header link and delivery outcome; createdAt and messageStatus are indexed for
 * querying.
 */
package com.lanvedor.campaign.documents;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@AllArgsConstructor
@Document(collection = "campaign_model")
public class CampaignModel {

  @Id private String id;

  private String conversationId;

  private String messageTemplate;

  private String categoria;

  private String canal;

  @Indexed private LocalDateTime createdAt;

  private Boolean send;

  private Boolean active;

  private String campaignHeaderId;

  private String userName;

  private String messageId;

  private String messageError;

  @Indexed private String messageStatus;

  /**
   * Gives new records a random UUID id, the current time, and true for both active and send; the
   * Lombok all-args constructor applies none of these defaults.
   */
  public CampaignModel() {
    this.id = UUID.randomUUID().toString();
    this.active = true;
    this.createdAt = LocalDateTime.now();
    this.send = true;
  }
}
