/*
 * Holds one template send request together with the helpers that turn it into Meta components. The
 * three generar* methods read only their argument and none of the fields, so a caller passes in
 * this request's header, body and buttons. Each method returns null or an empty list when there is
 * nothing to send. Callers then drop those results before building the component list.
 */
package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * One template send: recipient, template identity and the values for its header, body and
 * buttons. The generar* methods turn those values into Meta template components.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhatsAppTemplateRequest {
    private String number;
    private String templateName;
    /**
     * The language code the caller uses for the template language.
     */
    private String language;
    private String canal;
    private String categoria;
    private String template;
    private Header header;
    private Body body;
    private List<Button> buttons;
    /**
     * Kept as an untyped object; the generar* methods never read it.
     */
    private Object templateParams;

    /**
     * Null when there is no header or the value for its type is missing.
     */
    public ComponentWhatsapp generarHeaderComponent(Header header) {
        // A missing header or header type gives no component rather than an error.
        if (header == null || header.getType() == null) {
            return null;
        }
        // Lowercasing lets "IMAGE" and "image" both match and makes the parameter type lowercase.
        String type = header.getType().toLowerCase();
        // Only the member matching the type is chosen; an unknown type such as "location" yields
        // null.
        Object value = switch (type) {
            case "image" -> header.getImage();
            case "video" -> header.getVideo();
            case "document" -> header.getDocument();
            case "text" -> header.getText();
            // Here an unrecognized type leaves value null, so the method returns null below.
            default -> null;
        };
        // A type whose member is missing, for example "video" with no video object, also gives no
        // component.
        if (value == null) {
            return null;
        }
        // For example, type "IMAGE" with image {link} gives a header with one parameter of type
        // "image" holding that link object; a text header holds the plain string.
        return new ComponentWhatsapp("header", null, null, List.of(new ParameterWhatsApp(type, value)));
    }

    /**
     * Null when the body has no parameters; a blank parameter name sends a positional parameter.
     */
    public ComponentWhatsapp generarBodyComponent(Body body) {
        // Null, a missing list and an empty list all mean there is no body component.
        if (body == null || body.getParameters() == null || body.getParameters().isEmpty()) {
            return null;
        }
        List<ParameterWhatsApp> parameters = new ArrayList<>();
        for (BodyParameter p : body.getParameters()) {
            // For example, {type:"text", text:"Ana", parameterName:""} becomes a positional
            // parameter; with parameterName "name", the parameter is named instead.
            parameters.add(p.getParameterName() == null || p.getParameterName().isBlank()
                    ? new ParameterWhatsApp(p.getType(), p.getText())
                    : new ParameterWhatsApp(p.getType(), p.getText(), p.getParameterName()));
        }
        // Parameters keep the order of the input list, which positional parameters depend on.
        return new ComponentWhatsapp("body", null, null, parameters);
    }

    /**
     * Only buttons with parameters become components; a missing index takes the list position.
     */
    public List<ComponentWhatsapp> generarButtonComponents(List<Button> buttons) {
        // Returns an empty list rather than null, so callers can add all of it without checking.
        List<ComponentWhatsapp> components = new ArrayList<>();
        if (buttons == null) {
            return components;
        }
        // i counts every button, including skipped ones, so a missing index is the button's
        // position in the full list.
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            // For example, a quick-reply button with no parameters adds no component.
            if (button.getParameters() == null || button.getParameters().isEmpty()) {
                continue;
            }
            // sub_type wins, then the lowercased type, then "url"; for example, sub_type null and
            // type "URL" give "url".
            String subType = button.getSub_type() != null ? button.getSub_type()
                    : button.getType() != null ? button.getType().toLowerCase() : "url";
            // For example, the third button with no index gets "2" even when the first button was
            // skipped.
            int index = button.getIndex() != null ? button.getIndex() : i;
            List<ParameterWhatsApp> parameters = new ArrayList<>();
            for (ButtonParameter p : button.getParameters()) {
                // Button parameters are always positional; only type and text are copied.
                parameters.add(new ParameterWhatsApp(p.getType(), p.getText()));
            }
            // Meta expects the index as a string, hence String.valueOf.
            components.add(new ComponentWhatsapp("button", subType, String.valueOf(index), parameters));
        }
        return components;
    }

    /**
     * type is text, image, video or document; only the member of that type is read.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Header {
        /**
         * Matched without regard to case in generarHeaderComponent.
         */
        private String type;
        private String text;
        /**
         * Sent as a whole object as the header parameter value, so its link is serialized inside
         * it.
         */
        private ImageTemplate image;
        private VideoTemplate video;
        private DocumentTemplate document;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Body {
        /**
         * Not read by generarBodyComponent; only the parameters are used.
         */
        private String type;
        private List<BodyParameter> parameters;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BodyParameter {
        private String type;
        /**
         * A blank or null name makes the parameter positional.
         */
        private String parameterName;
        private String text;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Button {
        private String type;
        private String sub_type;
        /**
         * Boxed so that a missing index can be told apart from 0 and replaced by the list
         * position.
         */
        private Integer index;
        private List<ButtonParameter> parameters;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ButtonParameter {
        private String type;
        private String text;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageTemplate {
        private String link;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VideoTemplate {
        private String link;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DocumentTemplate {
        private String link;
        /**
         * Sent along with the link when the header is a document.
         */
        private String filename;
    }
}
