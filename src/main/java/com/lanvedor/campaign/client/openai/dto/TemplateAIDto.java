package com.lanvedor.campaign.client.openai.dto;

import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outer holder class only. Each nested static class is a separate DTO, and none of them shares
 * state with this class.
 */
public class TemplateAIDto {

  /**
   * OpenAI Request/Response DTOs
   */
  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class OpenAIRequest {
    private String model;
    private List<Message> messages;
    /**
     * Boxed Double, so it may be left null when the builder does not set it.
     */
    private Double temperature;
  }

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Message {
    private String role;
    private String content;
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class OpenAIResponse {
    private List<Choice> choices;

    @Data
    public static class Choice {
      /**
       * Reuses the request Message type, so a reply carries the same role and content fields that
       * were sent.
       */
      private Message message;
    }
  }

  /**
   * Template Analysis DTOs
   */
  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class AnalysisRequest {
    private String headerText;
    private String bodyText;
    private String footerText;
    /**
     * The map keys are whatever the caller supplies. Nothing here checks them against the
     * placeholders in the texts.
     */
    private Map<String, String> variableExamples;
  }

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class AnalysisResponse {
    private String predictedCategory;
    private String reasoning;
    /**
     * Primitive double, so a missing value reads as 0.0 rather than null and cannot be told apart
     * from a real zero confidence.
     */
    private double confidence;
    private List<String> expectedFields;
    private List<String> marketingSignals;
    private String reclassificationRisk;
  }

  /**
   * Template Optimization DTOs
   */
  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class OptimizeRequest {
    /**
     * Current header text
     */
    private String headerText;

    /**
     * Current body text
     */
    private String bodyText;

    /**
     * Current footer text (may be null)
     */
    private String footerText;

    /**
     * Current variable examples
     */
    private Map<String, String> variableExamples;
  }

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class OptimizeResponse {
    /**
     * Original predicted category
     */
    private String originalCategory;

    /**
     * Optimized header text
     */
    private String optimizedHeaderText;

    /**
     * Optimized body text
     */
    private String optimizedBodyText;

    /**
     * Optimized footer text
     */
    private String optimizedFooterText;

    /**
     * Optimized variable examples
     */
    private Map<String, String> optimizedVariableExamples;

    /**
     * Summary of changes made
     */
    private String changesMade;

    /**
     * Predicted utility probability with optimized template
     */
    private Double utilityProbability;

    /**
     * Removed marketing signals
     */
    private List<String> removedSignals;

    /**
     * Compliance warnings
     */
    private List<String> complianceWarnings;
  }
}
