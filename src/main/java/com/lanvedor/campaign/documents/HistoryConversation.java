/*
 * Mongo document in history_conversation; Lombok supplies accessors and an empty constructor next
 * to the three-argument one.
 */
package com.lanvedor.campaign.documents;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One conversation per platform id (the WhatsApp number); updatedAt marks its last activity.
 */
@Data
@NoArgsConstructor
@Document(collection = "history_conversation")
public class HistoryConversation {

  /**
   * Left null by the three-argument constructor, so Spring Data assigns an id when the document is
   * first inserted.
   */
  @Id private String id;

  private String idPlatform;

  private String nick;

  private String platform;

  private LocalDateTime updatedAt;

  /**
   * Takes updatedAt from the local clock at construction time.
   */
  public HistoryConversation(String idPlatform, String nick, String platform) {
    this.idPlatform = idPlatform;
    this.nick = nick;
    this.platform = platform;
    this.updatedAt = LocalDateTime.now();
  }
}
