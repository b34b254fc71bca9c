/*
 * Checks the text fields of a template form and throws a CustomException with BAD_REQUEST on the
 * first rule broken. Header, body, footer and buttons are checked in that order, each only when
 * present and non-blank. countPlaceholders supplies the variable counts for header and footer.
 */
package com.lanvedor.campaign.validation;

import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.exceptions.CustomException;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class TemplateValidator {

    public void validate(TemplateFormDto dto) {
        // When components are supplied, the form-data fields are not validated at all, so a dto
        // with components always passes.
        if (dto.getComponents() != null) {
            return; // Validaciones de texto solo aplican al formData
        }
        
        // 1. Header Validation (60 chars, 1 var max, not starting with var)
        if (dto.getHeaderText() != null && !dto.getHeaderText().isBlank()) {
            // Length is measured on the untrimmed header, unlike the body, which is trimmed first.
            if (dto.getHeaderText().length() > 60) {
                throw new CustomException("La cabecera no puede exceder los 60 caracteres", HttpStatus.BAD_REQUEST);
            }
            if (countPlaceholders(dto.getHeaderText()) > 1) {
                throw new CustomException("La cabecera únicamente puede llevar una variable {{1}}", HttpStatus.BAD_REQUEST);
            }
            // Leading spaces are ignored, so " {{1}} Hi" is rejected too.
            if (dto.getHeaderText().trim().startsWith("{{")) {
                throw new CustomException("La cabecera no puede empezar con una variable", HttpStatus.BAD_REQUEST);
            }
        }

        // 2. Body Validation (1024 chars, max 2 consecutive line breaks, not starting/ending with var)
        if (dto.getBodyText() != null && !dto.getBodyText().isBlank()) {
            String body = dto.getBodyText().trim();
            if (body.length() > 1024) {
                throw new CustomException("El cuerpo del mensaje no puede exceder los 1024 caracteres", HttpStatus.BAD_REQUEST);
            }
            if (body.startsWith("{{")) {
                throw new CustomException("El cuerpo no puede empezar con una variable", HttpStatus.BAD_REQUEST);
            }
            // The regex also catches a variable followed only by non-alphanumeric characters, so
            // "Hola {{1}}." is rejected while "Hola {{1}} amigo" passes.
            if (body.endsWith("}}") || body.matches("(?s).*\\{\\{\\d+\\}\\}[^a-zA-Z0-9]*$")) {
                throw new CustomException("El cuerpo no puede terminar con una variable", HttpStatus.BAD_REQUEST);
            }
            // Three consecutive newline characters are rejected, while two are allowed.
            if (body.contains("\n\n\n")) {
                throw new CustomException("No se permiten más de 2 saltos de línea consecutivos", HttpStatus.BAD_REQUEST);
            }
        }

        // 3. Footer Validation (60 chars, no variables)
        if (dto.getFooterText() != null && !dto.getFooterText().isBlank()) {
            if (dto.getFooterText().length() > 60) {
                throw new CustomException("El pie de página no puede exceder los 60 caracteres", HttpStatus.BAD_REQUEST);
            }
            // Any "{{" with a later "}}" counts, so even "{{x}}" is rejected.
            if (countPlaceholders(dto.getFooterText()) > 0) {
                throw new CustomException("El pie de página no puede llevar variables", HttpStatus.BAD_REQUEST);
            }
        }

        // 4. Buttons Validation
        if (dto.getButtons() != null && !dto.getButtons().isEmpty()) {
            if (dto.getButtons().size() > 10) {
                throw new CustomException("Máximo 10 botones permitidos por Meta", HttpStatus.BAD_REQUEST);
            }
            // Cada botón admite como máximo 25 caracteres de texto
            for (TemplateFormDto.ButtonDto button : dto.getButtons()) {
                // A null button text is skipped rather than rejected.
                if (button.getText() != null && button.getText().length() > 25) {
                    throw new CustomException("El texto del botón no puede exceder los 25 caracteres", HttpStatus.BAD_REQUEST);
                }
            }
        }
    }

    /**
     * Scans for "{{" and, when a "}}" follows, counts one and resumes after that "}}". For "{{1}}
     * x {{" the first pair counts, and the trailing "{{" has no closing braces, which stops the
     * scan and gives 1.
     */
    private int countPlaceholders(String text) {
        if (text == null) return 0;
        int count = 0;
        int idx = 0;
        while ((idx = text.indexOf("{{", idx)) != -1) {
            if (text.indexOf("}}", idx + 2) != -1) {
                count++;
                idx = text.indexOf("}}", idx + 2) + 2;
            } else {
                break;
            }
        }
        return count;
    }
}
