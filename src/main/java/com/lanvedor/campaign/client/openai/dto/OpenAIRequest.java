/*
 * Holds a model name, a list of messages, a temperature and an untyped response format; Jackson
 * writes the last one under the key response_format.
 */
package com.lanvedor.campaign.client.openai.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIRequest {

    private String model;

    private List<OpenAIMessage> messages;

    private Double temperature;

    @JsonProperty("response_format")
    private Object responseFormat;
}
