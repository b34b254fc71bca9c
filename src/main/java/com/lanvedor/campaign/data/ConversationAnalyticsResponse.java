/*
 * Reads only the conversation_analytics part of a Meta reply: a list of data blocks, each with
 * data points that pair a conversation category with its count. Unknown keys are ignored at every
 * level.
 */
package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Meta's conversation_analytics field: data[].data_points[] with a category and a count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationAnalyticsResponse {
    /**
     * Stays null when the reply has no conversation_analytics key.
     */
    @JsonProperty("conversation_analytics")
    private ConversationAnalytics conversationAnalytics;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConversationAnalytics {
        /**
         * Each element is one analytics block; callers walk every block's points.
         */
        private List<AnalyticsData> data;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AnalyticsData {
        /**
         * Maps the snake_case data_points key onto a camelCase field.
         */
        @JsonProperty("data_points")
        private List<DataPoint> dataPoints;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DataPoint {
        /**
         * The category name, such as a pricing category of the conversation.
         */
        @JsonProperty("conversation_category")
        private String conversationCategory;
        /**
         * A primitive int, so a point without the key reads as 0 rather than null.
         */
        private int conversation;
    }
}
