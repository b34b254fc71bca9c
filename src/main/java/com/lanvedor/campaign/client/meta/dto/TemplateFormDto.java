package com.lanvedor.campaign.client.meta.dto;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TemplateFormDto {

    @NotBlank(message = "El nombre de la plantilla es obligatorio")
    @Size(max = 512, message = "El nombre de la plantilla no puede exceder los 512 caracteres")
    private String name;

    @NotBlank(message = "La categoría es obligatoria (MARKETING, UTILITY o AUTHENTICATION)")
    private String category;

    @NotBlank(message = "El idioma es obligatorio (ej: es, en_US)")
    private String language;

    private Long businessPhoneId;

    /**
     * Raw JSON components, kept beside the flattened header, body, footer and button fields.
     * Nothing here enforces consistency between the two.
     */
    private JsonNode components;

    // Header Components
    private String headerFormat; // TEXT, IMAGE, VIDEO, DOCUMENT, LOCATION
    @Size(max = 60, message = "El texto del header no puede exceder los 60 caracteres")
    private String headerText;
    private String headerMediaUrl;
    private String headerContentType; // IMAGE, VIDEO, DOCUMENT (para crear el handle)

    // Body Components
    @Size(max = 1024, message = "El texto del body no puede exceder los 1024 caracteres")
    private String bodyText;

    // Footer Components
    @Size(max = 60, message = "El texto del footer no puede exceder los 60 caracteres")
    private String footerText;

    // Buttons Components
    private List<@Valid ButtonDto> buttons;

    // Examples for body variables (e.g. {{1}} -> "Juan")
    private Map<String, String> variableExamples;

    // LOCATION specific
    private String headerLocationLat;
    private String headerLocationLon;
    private String headerLocationName;
    private String headerLocationAddress;

    // Response settings
    private Boolean requiresResponseDefault;
    private Boolean storeResponseDefault;
    private String responseConditionDefault;

    /**
     * Carried as given, with no length or blank check.
     */
    private String idempotencyKey;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ButtonDto {
        private String type; // URL, QUICK_REPLY, PHONE_NUMBER, OTP, COPY_CODE, FLOW
        @Size(max = 25, message = "El texto del botón no puede exceder los 25 caracteres")
        private String text;
        private String url; // optional or base URL
        private String urlExample; // example for base URL variable if there is one, or OTP code/phone example
        private String codeExample; // example for OTP
        /**
         * Snake_case names make Lombok generate accessors like getPhone_number.
         */
        @Size(max = 20, message = "El número de teléfono no puede exceder los 20 caracteres")
        private String phone_number;

        // OTP specific (AUTOFILL, ONE_TAP, ZERO_TAP)
        private Long ttl_minutes;
        
        // FLOW specific
        private Long flowId;
        private String navigateScreen;
        private String metaFlowId;
    }
}
