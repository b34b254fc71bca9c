/*
 * Declares one asynchronous operation that turns a template optimize request into a rewritten
 * template result emitted as a Mono.
 */
package com.lanvedor.campaign.client.openai.service.services;

import com.lanvedor.campaign.client.openai.dto.TemplateOptimizeRequest;
import com.lanvedor.campaign.client.openai.dto.TemplateOptimizeResponse;

import reactor.core.publisher.Mono;

public interface OpenAITemplateOptimizationService {

    Mono<TemplateOptimizeResponse> rewriteToUtility(TemplateOptimizeRequest request);
}
