/*
 * Binds an incoming WhatsApp webhook from its object name down through entries and changes to one
 * value. That value holds the contacts, messages and statuses of the callback. Names in snake_case
 * are kept so Jackson binds them without annotations. Every nested class ignores unknown keys, so
 * callers must null-check each level, as any of them may be missing.
 */
package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanvedor.campaign.data.whatsapp.StatusMessages;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Meta message webhook: object, entry[].id, entry[].changes[].value with messages, contacts and
 * statuses. Field names follow Meta's JSON keys.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResponse {
    /**
     * The kind of object the webhook reports on.
     */
    private String object;
    private List<Entry> entry;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        /**
         * The id of the business account the entry belongs to.
         */
        private String id;
        /**
         * Each change wraps one value; the list may hold several changes.
         */
        private List<Change> changes;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Change {
        private Value value;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Value {
        private String messaging_product;
        /**
         * Sender profiles whose names callers read as the nick; the list is null on status-only
         * callbacks.
         */
        private List<Contact> contacts;
        /**
         * Null when the callback only reports statuses.
         */
        private List<Message> messages;
        /**
         * Reuses the StatusMessages type of the whatsapp package, not the status classes of
         * StatusMessageRequest.
         */
        private List<StatusMessages> statuses;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Contact {
        private Profile profile;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Profile {
        private String name;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {
        /**
         * The sender's phone number, which is used as the conversation id.
         */
        private String from;
        private String id;
        /**
         * Names the kind of message; the matching nested field below carries its content and the
         * others stay null.
         */
        private String type;
        /**
         * Present only on replies, and then holds the id of the message being answered.
         */
        private Context context;
        private Text text;
        private Media image;
        private Media sticker;
        private Media audio;
        private Media video;
        private Media document;
        private Location location;
        /**
         * Filled for interactive replies; button_reply holds the pressed button.
         */
        private Interactive interactive;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Context {
        /**
         * The id of the quoted message.
         */
        private String id;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Text {
        private String body;
    }

    /**
     * Image, sticker, audio, video or document; filename only comes with documents.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Media {
        /**
         * A media id, not a link; the file must be fetched by this id.
         */
        private String id;
        private String filename;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Location {
        private String latitude;
        private String longitude;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Interactive {
        /**
         * The interactive kind, which tells whether button_reply is set.
         */
        private String type;
        /**
         * Named like the JSON key so it binds without an annotation.
         */
        private ButtonReply button_reply;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ButtonReply {
        /**
         * The button's payload id together with its visible title.
         */
        private String id;
        private String title;
    }
}
