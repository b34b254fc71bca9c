/*
 * Carries a template rewrite result: the starting category, new header, body and footer text,
 * example values per variable, and lists of changes, removed signals and warnings.
 */
package com.lanvedor.campaign.client.openai.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TemplateOptimizeResponse {

    private String originalCategory;

    private String optimizedHeaderText;

    private String optimizedBodyText;

    private String optimizedFooterText;

    private Map<String, String> optimizedVariableExamples;

    private List<String> changesMade;

    /**
     * Boxed Double, so it stays null when never set, unlike a primitive double.
     */
    private Double utilityProbability;

    private List<String> removedSignals;

    private List<String> complianceWarnings;
}
