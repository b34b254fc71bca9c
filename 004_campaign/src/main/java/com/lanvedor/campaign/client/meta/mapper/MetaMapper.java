/*
 * Builds the request bodies sent to the WhatsApp Cloud API: a template-message send payload as a
 * Jackson `ObjectNode`, and template create and update bodies as plain maps. Create and update
 * both get their components from `resolveComponents`, which either passes through components the
 * caller supplied or assembles HEADER, BODY, FOOTER and BUTTONS, in that order, from the form
 * fields. Header and body placeholders `{{n}}` are renumbered from 1 within each component. Their
 * examples are read from the form's shared `variableExamples` map using the original numbers.
 * `prepareAssetMap` separately flattens campaign assets into a key/value map. The class keeps no
 * state beyond the injected `ObjectMapper`.
 */
package com.lanvedor.campaign.client.meta.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.entity.CampaignAsset;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.utils.TemplateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Mapeador central para transformaciones de datos entre la plataforma y Meta.
 * Gestiona la construcción de payloads para mensajes y plantillas.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class MetaMapper {

    /**
     * Used only to create the root node in `buildMetaPayload`; the template bodies are built as
     * plain `HashMap`s instead.
     */
    private final ObjectMapper objectMapper;

    /**
     * Construye el JSON de Meta para el envío de un mensaje de plantilla.
     */
    public JsonNode buildMetaPayload(String templateName, String languageCode, String phoneNumber, JsonNode components) {
        // Recipient and template name are written as given, with no validation here.
        ObjectNode payload = objectMapper.createObjectNode();
        payload.put("messaging_product", "whatsapp");
        payload.put("to", phoneNumber);
        payload.put("type", "template");

        ObjectNode template = payload.putObject("template");
        template.put("name", templateName);
        
        ObjectNode language = template.putObject("language");
        // A null language code falls back to "es"; any other value, including a blank one, is sent
        // unchanged.
        language.put("code", languageCode != null ? languageCode : "es");

        // The `components` key is left out entirely when nothing is passed or the node is empty,
        // so the message goes out with only name and language.
        if (components != null && !components.isEmpty()) {
            // Filtrar los componentes vacíos antes de enviarlos
            template.set("components", TemplateUtils.filterEmptyComponents(components));
        }

        log.debug("[META-MAPPER] Payload mensaje construido: {}", payload);
        return payload;
    }

    /**
     * Construye el payload JSON para crear una plantilla en Meta.
     * Incluye soporte para headers multimedia, botones con URL/Teléfono y ejemplos.
     */
    public Map<String, Object> buildTemplatePayload(TemplateFormDto dto) {
        // A new mutable `HashMap` is built on each call, so key order in the serialized JSON is
        // not fixed.
        Map<String, Object> body = new HashMap<>();
        body.put("name", dto.getName());
        body.put("category", dto.getCategory());
        body.put("language", dto.getLanguage());
        body.put("components", resolveComponents(dto));

        log.debug("[META-MAPPER] Payload create plantilla construido para: {}", dto.getName());
        return body;
    }

    /**
     * Construye el payload JSON para actualizar una plantilla en Meta.
     */
    public Map<String, Object> buildTemplateUpdatePayload(TemplateFormDto dto) {
        Map<String, Object> body = new HashMap<>();

        // categoria solo se incluye si no es null ni vacia
        if (dto.getCategory() != null && !dto.getCategory().isBlank()) {
            // A blank category is left out rather than sent, so an update without one does not
            // overwrite the remote value.
            body.put("category", dto.getCategory());
        }
        
        // El campo 'name' no se incluye en el update.
        body.put("components", resolveComponents(dto));

        log.debug("[META-MAPPER] Payload update plantilla construido");
        return body;
    }

    /**
     * Non-empty raw components from the DTO win outright, and every form field is then ignored.
     * This includes the media-header check in `buildComponents`, which therefore never runs.
     */
    private Object resolveComponents(TemplateFormDto dto) {
        if (dto.getComponents() != null && !dto.getComponents().isEmpty()) {
            return dto.getComponents();
        }
        return buildComponents(dto);
    }

    /**
     * Each section is added only when its source fields are present, so the list can be empty if
     * the form has no header, body, footer or buttons.
     */
    private List<Map<String, Object>> buildComponents(TemplateFormDto dto) {
        List<Map<String, Object>> components = new ArrayList<>();

        // 1. HEADER
        if (dto.getHeaderFormat() != null && !"NONE".equalsIgnoreCase(dto.getHeaderFormat())) {
            Map<String, Object> header = new HashMap<>();
            header.put("type", "HEADER");
            header.put("format", dto.getHeaderFormat());

            // A TEXT header with null text still yields a header carrying only type and format.
            if ("TEXT".equalsIgnoreCase(dto.getHeaderFormat()) && dto.getHeaderText() != null) {
                List<String> headerExamples = new ArrayList<>();
                // Header numbering is independent of the body. For example, header "Hola {{3}}"
                // with examples {"3":"Ana"} becomes "Hola {{1}}" with `header_text` ["Ana"].
                String reindexedText = reindexComponentVariables(dto.getHeaderText(), dto.getVariableExamples(), headerExamples);
                header.put("text", reindexedText);
                if (!headerExamples.isEmpty()) {
                    Map<String, Object> example = new HashMap<>();
                    example.put("header_text", headerExamples);
                    header.put("example", example);
                }
            } else if ("IMAGE".equalsIgnoreCase(dto.getHeaderFormat()) || 
                       "VIDEO".equalsIgnoreCase(dto.getHeaderFormat()) || 
                       "DOCUMENT".equalsIgnoreCase(dto.getHeaderFormat())) {
                // A media header without a URL aborts the whole build with a 400
                // `CustomException`, so no partial payload is returned.
                if (dto.getHeaderMediaUrl() != null && !dto.getHeaderMediaUrl().isBlank()) {
                    Map<String, Object> example = new HashMap<>();
                    example.put("header_handle", List.of(dto.getHeaderMediaUrl()));
                    header.put("example", example);
                } else {
                    throw new CustomException(
                        "El header de tipo " + dto.getHeaderFormat() + " requiere el campo 'headerMediaUrl'. " +
                        "Meta exige un ejemplo de medio (URL o handle) para plantillas con header tipo imagen, video o documento.",
                        HttpStatus.BAD_REQUEST
                    );
                }
            } else if ("LOCATION".equalsIgnoreCase(dto.getHeaderFormat())) {
                // Location header - no se añaden datos adicionales
            }
            // LOCATION and any unrecognized format reach here with only type and format set.
            components.add(header);
        }

        // 2. BODY
        if (dto.getBodyText() != null && !dto.getBodyText().isBlank()) {
            Map<String, Object> bodyComp = new HashMap<>();
            bodyComp.put("type", "BODY");
            List<String> bodyExamples = new ArrayList<>();
            String reindexedText = reindexComponentVariables(dto.getBodyText(), dto.getVariableExamples(), bodyExamples);
            bodyComp.put("text", reindexedText);
            if (!bodyExamples.isEmpty()) {
                Map<String, Object> example = new HashMap<>();
                // Body examples are wrapped in an outer list, giving [["Juan","100"]], whereas
                // `header_text` stays a flat list.
                example.put("body_text", List.of(bodyExamples));
                bodyComp.put("example", example);
            }
            components.add(bodyComp);
        }

        // 3. FOOTER
        if (dto.getFooterText() != null && !dto.getFooterText().isBlank()) {
            Map<String, Object> footer = new HashMap<>();
            footer.put("type", "FOOTER");
            // Footer text is copied verbatim; placeholders in it are neither renumbered nor given
            // examples.
            footer.put("text", dto.getFooterText());
            components.add(footer);
        }

        // 4. BUTTONS
        if (dto.getButtons() != null && !dto.getButtons().isEmpty()) {
            Map<String, Object> buttonsComp = new HashMap<>();
            buttonsComp.put("type", "BUTTONS");
            List<Map<String, Object>> buttonsList = new ArrayList<>();
            
            for (TemplateFormDto.ButtonDto b : dto.getButtons()) {
                Map<String, Object> btn = new HashMap<>();
                // Type and text are copied for every button, including null values. A type outside
                // the branches below, such as a quick reply, carries only these two fields.
                btn.put("type", b.getType());
                btn.put("text", b.getText());

                if ("URL".equalsIgnoreCase(b.getType())) {
                    String originalUrl = b.getUrl();
                    if (originalUrl != null && originalUrl.contains("{{")) {
                        Pattern varPattern = Pattern.compile("\\{\\{(\\d+)\\}\\}");
                        Matcher varMatcher = varPattern.matcher(originalUrl);
                        StringBuffer reindexedUrl = new StringBuffer();
                        
                        int localIdx = 1;
                        while (varMatcher.find()) {
                            varMatcher.appendReplacement(reindexedUrl, "{{" + localIdx++ + "}}");
                        }
                        varMatcher.appendTail(reindexedUrl);
                        
                        btn.put("url", reindexedUrl.toString());

                        // The example is derived from the original URL, so its placeholder numbers
                        // still match the keys in `variableExamples`.
                        String exampleUrl = resolveUrlExample(originalUrl, b.getUrlExample(), dto.getVariableExamples());
                        btn.put("example", List.of(exampleUrl));
                    } else {
                        // A URL without placeholders is passed unchanged, and a null URL becomes
                        // an empty string.
                        btn.put("url", originalUrl != null ? originalUrl : "");
                    }
                } else if ("PHONE_NUMBER".equalsIgnoreCase(b.getType())) {
                    btn.put("phone_number", b.getPhone_number());
                } else if ("COPY_CODE".equalsIgnoreCase(b.getType())) {
                    // Any text the form gave for this button is overwritten with a fixed label.
                    // The example falls back to "EJEMPLO123" when no code example is supplied.
                    btn.put("text", "Copiar código de oferta");
                    String code = (b.getCodeExample() != null && !b.getCodeExample().isBlank())
                                  ? b.getCodeExample() : "EJEMPLO123";
                    btn.put("example", List.of(code));
                } else if ("VOICE_CALL".equalsIgnoreCase(b.getType())) {
                    // `ttl_minutes` is added only when set; otherwise a voice-call button carries
                    // just type and text.
                    if (b.getTtl_minutes() != null) {
                        btn.put("ttl_minutes", b.getTtl_minutes());
                    }
                }
                buttonsList.add(btn);
            }
            buttonsComp.put("buttons", buttonsList);
            components.add(buttonsComp);
        }

        return components;
    }

    private String resolveUrlExample(String url, String urlExample, Map<String, String> variableExamples) {
        if (urlExample != null && !urlExample.isBlank()) {
            return urlExample;
        }

        if (variableExamples != null && !variableExamples.isEmpty()) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{(\\d+)\\}\\}").matcher(url);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String val = variableExamples.getOrDefault(m.group(1), "ejemplo");
                // `quoteReplacement` makes "$" or "\" inside an example value appear literally
                // instead of being read as group references.
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(val));
            }
            m.appendTail(sb);
            return sb.toString();
        }

        return url.replaceAll("\\{\\{\\d+\\}\\}", "ejemplo");
    }

    /**
     * Re-indexa las variables de una plantilla para que sean consecutivas (1, 2, 3...)
     * y extrae los ejemplos correspondientes en el orden correcto.
     * 
     * Ejemplo:
     * Input text:  "Hola {{5}} tienes {{2}} puntos" con globalExamples {"5":"Juan", "2":"100"}
     * Output text: "Hola {{1}} tienes {{2}} puntos"
     * Output list: ["Juan", "100"]
     */
    private String reindexComponentVariables(String text, Map<String, String> globalExamples, List<String> targetExamples) {
        // For null or blank text, the text is returned unchanged and nothing is added to
        // `targetExamples`.
        if (text == null || text.isBlank()) return text;

        Pattern pattern = Pattern.compile("\\{\\{(\\d+)\\}\\}");
        Matcher matcher = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        
        int lastEnd = 0;
        int nextIndex = 1;

        while (matcher.find()) {
            // Añadir el texto previo al match
            sb.append(text, lastEnd, matcher.start());
            
            // Each occurrence gets a new number and its own example, even when repeated. For
            // example, "{{1}} y {{1}}" becomes "{{1}} y {{2}}" and appends the same example twice.
            String originalIndex = matcher.group(1);
            
            // Obtener el valor de muestra.
            if (globalExamples != null && globalExamples.containsKey(originalIndex)) {
                // `targetExamples` is an output parameter filled in placeholder order; callers
                // pass a fresh list and check it afterwards to decide whether to add an example
                // block.
                targetExamples.add(globalExamples.get(originalIndex));
            } else {
                // Valor por defecto cuando no hay ejemplo para la variable.
                targetExamples.add("Ejemplo");
            }
            
            // Escribir la variable secuencial
            sb.append("{{").append(nextIndex++).append("}}");
            // Tracks where the previous match ended so the literal text between matches is copied
            // exactly once.
            lastEnd = matcher.end();
        }
        
        // Añadir el resto del texto
        sb.append(text.substring(lastEnd));
        
        // Only `{{digits}}` forms are rewritten; other brace text, such as "{{name}}", is kept as
        // literal text.
        return sb.toString();
    }

    /**
     * Entries with a null key or value are skipped, and for duplicate keys the later asset
     * overwrites the earlier. Empty input returns an immutable empty map, while any other input
     * gets a mutable `HashMap`.
     */
    public Map<String, String> prepareAssetMap(List<CampaignAsset> assets) {
        if (assets == null || assets.isEmpty()) return Collections.emptyMap();
        Map<String, String> map = new HashMap<>();
        for (CampaignAsset asset : assets) {
            if (asset.getAssetKey() != null && asset.getAssetValue() != null) {
                map.put(asset.getAssetKey(), asset.getAssetValue());
            }
        }
        return map;
    }
}
