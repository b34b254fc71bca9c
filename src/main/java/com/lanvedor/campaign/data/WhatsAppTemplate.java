package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A Meta template as returned by the older /api/templates routes; fileUrl is the stored header
 * image, when there is one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhatsAppTemplate {
    private String id;
    private String name;
    private String language;
    private String status;
    private String category;
    /**
     * This is not a Meta key, so a template without a stored image keeps it null.
     */
    private String fileUrl;
    /**
     * This has the same shape as TemplateData.Component but is a separate type, so a change to one
     * does not reach the other.
     */
    private List<Component> components;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Component {
        private String type;
        private String text;
        private String format;
    }
}
