package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Held by scheduled campaigns but read by nobody; it has no members, and the annotation lets
 * Jackson write it as {}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignMetaDefinition {
}
