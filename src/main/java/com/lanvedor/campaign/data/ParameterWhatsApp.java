/*
 * Builds one WhatsApp template parameter for JSON; because null fields are omitted, only the type
 * and whichever media map or text was set appear in the output.
 */
package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParameterWhatsApp {
    public String type;
    public Map<String, String> image;
    public Map<String, String> video;
    public Map<String, String> document;
    public String text;
    public String parameter_name;


    /**
     * Fills a payload by the runtime type of the second argument: image, video and document
     * templates become link maps, and a String becomes text; any other type, including null,
     * leaves only type set.
     */
    public ParameterWhatsApp(String type, Object text) {
        this.type = type;
        if (text instanceof WhatsAppTemplateRequest.ImageTemplate) {
            this.image = Map.of("link", ((WhatsAppTemplateRequest.ImageTemplate) text).getLink());
        }
        if (text instanceof WhatsAppTemplateRequest.VideoTemplate) {
            this.video = Map.of("link", ((WhatsAppTemplateRequest.VideoTemplate) text).getLink());
        }
        if (text instanceof WhatsAppTemplateRequest.DocumentTemplate) {
            WhatsAppTemplateRequest.DocumentTemplate doc = (WhatsAppTemplateRequest.DocumentTemplate) text;

            // A null or empty filename gives a link-only map; Map.of throws if the link itself is
            // null.
            if (doc.getFilename() != null && !doc.getFilename().isEmpty()) {
                this.document = Map.of("link", doc.getLink(), "filename", doc.getFilename());
            } else {
                this.document = Map.of("link", doc.getLink());
            }
        }
        if (text instanceof String) {
            this.text = (String) text;
        }
    }

    /**
     * Named-parameter form, which sets the text and parameter_name but no media map.
     */
    public ParameterWhatsApp(String type, String text, String parameter_name) {
        this.type = type;
        this.text = text;
        this.parameter_name = parameter_name;
    }

}
