package com.lanvedor.campaign.dto;

import lombok.Data;

/**
 * DTO para configurar defaults de templates
 */
@Data
public class TemplateConfigDto {
    
    /**
     * Boxed Boolean rather than boolean, so null can stand for a default that was never set.
     */
    private Boolean requiresResponseDefault;
    private Boolean storeResponseDefault;
    private String responseConditionDefault;
    private String language;
}
