/*
 * Flattens one incoming message or status from a Meta webhook into plain strings. Callers fill it
 * through one of two constructors, or through setters, and never through nested objects. The
 * 12-argument constructor covers text, media and button messages. The 7-argument one covers
 * locations and leaves every content field null.
 */
package com.lanvedor.campaign.data;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One incoming message or status taken out of a Meta webhook; idConversation is the sender's
 * phone number.
 */
@Data
@NoArgsConstructor
public class ExtractData {
    private String idConversation;
    private String canal;
    private String nick;
    private String type;
    private String message;
    private String messageId;
    private String replyMessageId;
    private String file;
    private String fileName;
    private String buttonId;
    private String buttonTitle;
    /**
     * The business account id is set only by the general constructor.
     */
    private String businessAccountId;
    /**
     * Latitude and longitude are set only by the location constructor, or by setters.
     */
    private String latitude;
    private String longitude;

    /**
     * Latitude and longitude stay null with this constructor.
     */
    public ExtractData(String idConversation, String canal, String nick, String type, String message,
                       String messageId, String replyMessageId, String file, String fileName,
                       String buttonId, String buttonTitle, String businessAccountId) {
        this.idConversation = idConversation;
        this.canal = canal;
        this.nick = nick;
        this.type = type;
        this.message = message;
        this.messageId = messageId;
        this.replyMessageId = replyMessageId;
        this.file = file;
        this.fileName = fileName;
        this.buttonId = buttonId;
        this.buttonTitle = buttonTitle;
        this.businessAccountId = businessAccountId;
    }

    /**
     * Location message.
     */
    public ExtractData(String idConversation, String canal, String nick, String type, String latitude,
                       String longitude, String replyMessageId) {
        // Message, messageId, file, fileName, the button fields and businessAccountId stay null
        // here.
        this.idConversation = idConversation;
        this.canal = canal;
        this.nick = nick;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.replyMessageId = replyMessageId;
    }
}
