/*
 * Lombok data holder with one text field; Jackson ignores unknown JSON properties when reading it
 * and leaves the field out when it is null.
 */
package com.lanvedor.campaign.data.AutomationCampaign.ACUpdate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ACUpdateWhatsAppTemplateRequest {
    private String canal;
}
