/*
 * Holds the role and text content of one chat message; it can be built with the Lombok builder or
 * with either constructor.
 */
package com.lanvedor.campaign.client.openai.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One chat message of an OpenAIRequest.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenAIMessage {
    private String role;
    private String content;
}
