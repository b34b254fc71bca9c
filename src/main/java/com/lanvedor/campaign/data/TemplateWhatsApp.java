package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The template object of a Meta send: {name, language:{code}, components}; an empty component
 * list is left out.
 */
@Data
@NoArgsConstructor
public class TemplateWhatsApp {
    private String name;
    private Language language;
    /**
     * NON_EMPTY omits both a null list and an empty one, so a template without parameters sends no
     * components key.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ComponentWhatsapp> components;

    public TemplateWhatsApp(String name, List<ComponentWhatsapp> components, String language) {
        this.name = name;
        this.components = components;
        // The code is always wrapped here, so a null language is sent as a language object with a
        // null code.
        this.language = new Language(language);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Language {
        private String code;
    }
}
