/*
 * Mongo document for one entry in a conversation's message history, stored in
 * history_conversation_item. Several constructors fill the fields for different callers: type
 * defaults to "text" unless it is given, and createdAt defaults to the current time unless it is
 * supplied. The static factory builds an agent-side WhatsApp entry through the Lombok builder. It
 * passes the message through formatMessageByType, which can rewrite the content depending on its
 * type.
 */
package com.lanvedor.campaign.documents;

import com.lanvedor.campaign.utils.DateUtils;
import com.lanvedor.campaign.utils.StatusUtil;
import com.lanvedor.campaign.utils.TemplateTsaMessages;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "history_conversation_item")
public class HistoryConversationItem {

  /**
   * Document id; none of the constructors below or the factory assign it, so it stays null unless
   * set through the setter, builder or all-args constructor.
   */
  @Id private String conversationId;

  private String idPlatform;

  private String platform;

  private String nick;

  private String message;

  private String type;

  private String rol;

  private String messageMetaId;

  private String messageTypeMode;

  private LocalDateTime createdAt;

  /**
   * Only constructor that sets messageMetaId; stamps createdAt with the current time.
   */
  public HistoryConversationItem(
      String idPlatform,
      String platform,
      String message,
      String messageMetaId,
      String rol,
      String messageTypeMode,
      String nick) {
    this.idPlatform = idPlatform;
    this.platform = platform;
    this.message = message;
    this.type = "text";
    this.rol = rol;
    this.messageMetaId = messageMetaId;
    this.messageTypeMode = messageTypeMode;
    this.createdAt = LocalDateTime.now();
    this.nick = nick;
  }

  public HistoryConversationItem(
      String idPlatform,
      String platform,
      String message,
      String rol,
      String messageTypeMode,
      String nick,
      LocalDateTime createdAt) {
    this.idPlatform = idPlatform;
    this.platform = platform;
    this.message = message;
    this.rol = rol;
    this.messageTypeMode = messageTypeMode;
    this.nick = nick;
    this.createdAt = createdAt;
    this.type = "text";
  }

  /**
   * Only hand-written constructor where the caller picks type instead of the "text" default.
   */
  public HistoryConversationItem(
      String idPlatform,
      String platform,
      String message,
      String rol,
      String messageTypeMode,
      String nick,
      LocalDateTime createdAt,
      String type) {
    this.idPlatform = idPlatform;
    this.platform = platform;
    this.message = message;
    this.rol = rol;
    this.messageTypeMode = messageTypeMode;
    this.nick = nick;
    this.createdAt = createdAt;
    this.type = type;
  }

  public HistoryConversationItem(
      String idPlatform,
      String platform,
      String message,
      String rol,
      String messageTypeMode,
      String nick) {
    this.idPlatform = idPlatform;
    this.platform = platform;
    this.message = message;
    this.type = "text";
    this.rol = rol;
    this.messageTypeMode = messageTypeMode;
    this.createdAt = LocalDateTime.now();
    this.nick = nick;
  }

  /**
   * Builds an entry whose idPlatform is the conversationId argument, with platform fixed to
   * whatsapp, both rol and messageTypeMode set to StatusUtil.ROL_THINKAGENT, and a null nick
   * replaced by UNKNOWN.
   */
  public static HistoryConversationItem saveConversationFromTsa(
      String conversationId, String message, String nick, String messageType) {
    return HistoryConversationItem.builder()
        .idPlatform(conversationId)
        .platform("whatsapp")
        .message(formatMessageByType(message, messageType))
        .type(messageType)
        .rol(StatusUtil.ROL_THINKAGENT)
        .messageTypeMode(StatusUtil.ROL_THINKAGENT)
        .createdAt(LocalDateTime.now())
        .nick(nick == null ? "UNKNOWN" : nick)
        .build();
  }

  // Only images are wrapped in the markdown template; other types are stored as-is.
  private static String formatMessageByType(String content, String type) {

    // Computed on every call, although only the image branch uses it.
    String stringDateFormatted = DateUtils.getDateStringDDMMYYYY_HHMMSS(LocalDateTime.now());

    // A null type makes this String switch throw NullPointerException.
    switch (type) {
      case "text":
        return content;

      case "image":
        // Substitutes the content for {image_url} and the formatted timestamp for {date} in the
        // template.
        return TemplateTsaMessages.TEMPLATE_MD_IMAGE
            .replace("{image_url}", content)
            .replace("{date}", stringDateFormatted);

      case "video":
        return content;

      case "document":
        return content;

      case "audio":
        return content;

      default:
        return content;
    }
  }
}
