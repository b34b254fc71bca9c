/*
 * Unchecked exception for a template id that was not found, with a message such as "Template with
 * ID 42 not found"; maps to 404.
 */
package com.lanvedor.campaign.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class TemplateNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -8109731916546831550L;
    /**
     * Kept so callers can read the missing id without parsing the message.
     */
    private final String id;

    public TemplateNotFoundException(String id) {
        super("Template with ID " + id + " not found");
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
