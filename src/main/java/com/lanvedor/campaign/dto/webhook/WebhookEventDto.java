/*
 * Binds parts of a Meta webhook change value with Jackson: Status holds one message status and its
 * list of Error items, each with a code and a message. Unknown fields are ignored, so extra fields
 * from Meta don't fail parsing.
 */
package com.lanvedor.campaign.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Parts of a Meta webhook event (entry[].changes[].value).
 */
public class WebhookEventDto {

    /**
     * One item of value.statuses[].
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Status {
        private String id;
        private String status;
        /**
         * Null when the status item has no errors array.
         */
        private List<Error> errors;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        private Integer code;
        private String message;
    }
}
