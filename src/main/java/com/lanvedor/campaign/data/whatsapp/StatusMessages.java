/*
 * Plain Jackson-bound value holding one delivery status; unknown keys are skipped, so fields added
 * to the webhook don't make parsing fail.
 */
package com.lanvedor.campaign.data.whatsapp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of statuses[] in a Meta webhook.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusMessages {
    private String id;
    private String status;
    /**
     * Binds the JSON key recipient_id, which default property naming would not match.
     */
    @JsonProperty("recipient_id")
    private String recipientId;
    private String timestamp;
}
