/*
 * Binds Meta's status callbacks down to each message's id, delivery status and error messages.
 * Unknown keys are ignored at every level, and any list can be null when its key is missing.
 */
package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Meta status webhook: entry[].changes[].value.statuses[] with id, status and errors[].message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusMessageRequest {
    /**
     * A callback can batch several entries, and callers walk all of them.
     */
    private List<Entry> entry;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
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
        /**
         * Stays null when the callback carries messages instead of statuses.
         */
        private List<Status> statuses;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Status {
        /**
         * The id of the sent message this status refers to.
         */
        private String id;
        private String status;
        /**
         * Present only when the status reports a failure; each element keeps only its message
         * text.
         */
        private List<StatusError> errors;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatusError {
        private String message;
    }
}
