package com.lanvedor.campaign.data.tsa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message forwarded to the agent service; id is the conversation (phone number).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestMessageModel {
    private String type;
    private String id;
    private String channel;
    private String nick;
    private String callbackUrl;
    private Payload payload;

    /**
     * This class is static so Payload can be created without an outer RequestMessageModel
     * instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Payload {
        private String type;
        private String content;
        private String repliedMessage;
    }
}
