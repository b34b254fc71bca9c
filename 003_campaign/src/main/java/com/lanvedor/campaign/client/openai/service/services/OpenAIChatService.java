/*
 * Declares three asynchronous overloads that send a system prompt and a user prompt to a chat
 * model and emit the reply as a single String Mono.
 */
package com.lanvedor.campaign.client.openai.service.services;

import reactor.core.publisher.Mono;

public interface OpenAIChatService {

    Mono<String> chatCompletion(String systemPrompt, String userPrompt);

    Mono<String> chatCompletion(String systemPrompt, String userPrompt, double temperature);

    /**
     * Chat completion against the given chat model.
     */
    Mono<String> chatCompletion(String systemPrompt, String userPrompt, double temperature, String model);
}
