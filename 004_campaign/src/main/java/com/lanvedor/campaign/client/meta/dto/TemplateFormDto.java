package com.lanvedor.campaign.client.meta.dto;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * DTO unificado para el formulario de plantillas.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TemplateFormDto {

    @NotBlank(message = "El nombre de la plantilla es obligatorio")
    @Size(max = 512, message = "El nombre de la plantilla no puede exceder los 512 caracteres")
    private String name;

    /**
     * Category is any non-blank string; the listed values in the message are not enforced by this
     * annotation.
     */
    @NotBlank(message = "La categoría es obligatoria (MARKETING, UTILITY o AUTHENTICATION)")
    private String category;

    /**
     * Language is free text; only blank values are rejected, so a code like "xx" still passes.
     */
    @NotBlank(message = "El idioma es obligatorio (ej: es, en_US)")
    private String language;

    /**
     * ID del BusinessPhone seleccionado en el formulario.
     */
    private Long businessPhoneId;

    /**
     * Array completo de componentes en formato JSON de Meta Cloud API.
     */
    private JsonNode components;

    // ─────── HEADER ──────────────────────────────────────────────────────────

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @ToString
    @EqualsAndHashCode
    public static class ButtonDto {
        /**
         * Type is a plain string with no constraint; nothing here ties url, codeExample or
         * phone_number to the chosen type.
         */
        private String type;          // QUICK_REPLY | URL | PHONE_NUMBER | COPY_CODE | VOICE_CALL
        /**
         * Size ignores null, so a button with no text passes this check; the limit counts UTF-16
         * chars, so an emoji counts as 2.
         */
        @Size(max = 25, message = "El texto del botón no puede exceder los 25 caracteres")
        private String text;
        private String url;           // requerido cuando type = URL
        private String urlExample;    // mock URL para URL dinámicas
        private String codeExample;   // requerido cuando type = COPY_CODE
        /**
         * Limit of 20 counts every character including "+" and spaces, so "+1 555 123 4567" uses
         * 15 of them.
         */
        @Size(max = 20, message = "El número de teléfono no puede exceder los 20 caracteres")
        private String phone_number;  // requerido cuando type = PHONE_NUMBER
        /**
         * Boxed Long, so null means "not set" rather than zero minutes.
         */
        private Long ttl_minutes;     // tiempo de validez en minutos
    }

    /** NONE | TEXT | IMAGE | VIDEO | DOCUMENT | LOCATION */
    private String headerFormat;

    /** Texto del header (solo cuando headerFormat = TEXT) */
    @Size(max = 60, message = "El texto del header no puede exceder los 60 caracteres")
    private String headerText;

    /** Ruta del archivo del header (cuando headerFormat = IMAGE/VIDEO/DOCUMENT) */
    private String headerMediaUrl;

    /** MIME type del archivo (ej: "image/jpeg", "application/pdf") */
    private String headerContentType;

    // ─────── BODY ────────────────────────────────────────────────────────────

    @Size(max = 1024, message = "El texto del body no puede exceder los 1024 caracteres")
    private String bodyText;

    // ─────── FOOTER ──────────────────────────────────────────────────────────

    @Size(max = 60, message = "El texto del footer no puede exceder los 60 caracteres")
    private String footerText;

    // ─────── BUTTONS ─────────────────────────────────────────────────────────

    @Valid
    private List<ButtonDto> buttons;

    // ─────── VARIABLE EXAMPLES ───────────────────────────────────────────────

    /**
     * Ejemplos para las variables del template: {@code {"1": "John", "2": "ABC123"}}.
     */
    private Map<String, String> variableExamples;

    // ─────── HEADER LOCATION ─────────────────────────────────────────────────

    private String headerLocationLat;
    /**
     * Coordinates are kept as strings, so no numeric range is checked for latitude or longitude.
     */
    private String headerLocationLon;
    private String headerLocationName;
    private String headerLocationAddress;

    // ─────── RESPONSE OPTIONS (valores por defecto a nivel de template) ───────

    /**
     * Valor por defecto de {@code requires_response} para todos los botones.
     */
    private Boolean requiresResponseDefault;

    /**
     * Valor por defecto de {@code store_response} para todos los botones.
     */
    private Boolean storeResponseDefault;

    /**
     * Operador por defecto de {@code response_condition.op}: EQ | NEQ | IN | NOT_IN.
     */
    private String responseConditionDefault;
}
