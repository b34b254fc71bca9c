/*
 * Mongo document in state_conversation; both constructors mark the state active and stamp
 * updatedAt from the local clock, and the three-argument form calls the two-argument one before
 * setting callbackId.
 */
package com.lanvedor.campaign.documents;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Conversation state per WhatsApp number (for example StatusUtil.ST_CAMPANA) and the advisor
 * channel callback id.
 */
@Data
@NoArgsConstructor
@Document(collection = "state_conversation")
public class StateConversation {

  /**
   * Null after either constructor, so Spring Data assigns it on the first insert.
   */
  @Id private String id;

  private String conversationId;

  private String stateConversation;

  /**
   * Boxed, so a document read back without this field leaves it null rather than false.
   */
  private Boolean active;

  private String callbackId;

  private LocalDateTime updatedAt;

  public StateConversation(String conversationId, String stateConversation) {
    this.conversationId = conversationId;
    this.stateConversation = stateConversation;
    this.active = true;
    this.updatedAt = LocalDateTime.now();
  }

  public StateConversation(String conversationId, String stateConversation, String callbackId) {
    this(conversationId, stateConversation);
    this.callbackId = callbackId;
  }
}
