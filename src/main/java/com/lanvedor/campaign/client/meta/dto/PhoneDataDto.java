/*
 * Lists the phone numbers of a business account with each number's id, names, status, quality
 * rating and limit tier; unknown keys are dropped at each level.
 */
package com.lanvedor.campaign.client.meta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Response of GET /{wabaId}/phone_numbers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhoneDataDto {

    /**
     * Jackson leaves this null when the reply has no data key.
     */
    private List<PhoneData> data;

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PhoneData {
        private String id;

        @JsonProperty("verified_name")
        private String verifiedName;

        @JsonProperty("display_phone_number")
        private String displayPhoneNumber;

        private String status;

        @JsonProperty("quality_rating")
        private String qualityRating;

        @JsonProperty("messaging_limit_tier")
        private String messagingLimitTier;
    }
}
