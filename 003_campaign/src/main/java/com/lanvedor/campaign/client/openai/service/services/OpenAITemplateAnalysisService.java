/*
 * Declares a two-step template analysis: predictCategory yields an analysis from a request, which
 * applyAnalysis then applies to one template.
 */
package com.lanvedor.campaign.client.openai.service.services;

import com.lanvedor.campaign.client.openai.dto.TemplateAnalysisRequest;
import com.lanvedor.campaign.client.openai.dto.TemplateAnalysisResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;

import reactor.core.publisher.Mono;

public interface OpenAITemplateAnalysisService {

    Mono<TemplateAnalysisResponse> predictCategory(TemplateAnalysisRequest request);

    /**
     * The response passed in is the kind predictCategory emits, paired with the wabaId and
     * templateId it should apply to.
     */
    Mono<TemplateCatalogResponseDto> applyAnalysis(String wabaId, String templateId, TemplateAnalysisResponse response);
}
