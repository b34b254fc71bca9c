/*
 * Binds a list of templates with each template's id, name, language, status, category and a
 * flattened list of components. Unknown keys are ignored at every level, so button arrays and
 * other nested data are dropped.
 */
package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Meta's GET message_templates response: data[] of templates.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateData {
    private List<Template> data;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Template {
        private String id;
        private String name;
        private String language;
        private String status;
        private String category;
        /**
         * Only type, text and format are kept from each component.
         */
        private List<Component> components;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Component {
        /**
         * For example, HEADER, BODY or FOOTER in the raw reply.
         */
        private String type;
        private String text;
        /**
         * Set mostly on headers, for example TEXT or IMAGE.
         */
        private String format;
    }
}
