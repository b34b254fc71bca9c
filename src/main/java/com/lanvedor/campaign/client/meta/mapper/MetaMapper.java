package com.lanvedor.campaign.client.meta.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.client.meta.constants.MetaConstants;
import com.lanvedor.campaign.client.meta.dto.FlowFormDto;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Mapper centralizado de payloads hacia Meta WhatsApp API.
 *
 * Responsabilidad: ÚNICAMENTE traducir los DTOs del cliente (TemplateFormDto, FlowFormDto)
 * a estructuras Map/JsonNode que Meta espera. No conoce WebClient, ni parsea respuestas.
 *
 * Los servicios llaman a estos métodos antes de enviar el body a Meta.
 */
@Component
@RequiredArgsConstructor
public class MetaMapper {

	private static final Logger log = LoggerFactory.getLogger(MetaMapper.class);

	private final ObjectMapper objectMapper;

	// ══════════════════════════════════════════════════════════════════════════
	// 📨 MENSAJES
	// ══════════════════════════════════════════════════════════════════════════

	/**
	 * Construye el payload completo y esperado por Meta para enviar una plantilla.
	 */
	public JsonNode buildMetaPayload(String templateName, String languageCode, 
	        String phoneNumber, JsonNode components) {
	    
	    ObjectNode payload = objectMapper.createObjectNode();
	    payload.put("messaging_product", "whatsapp");
	    payload.put("to", phoneNumber);
	    payload.put("type", "template");

	    ObjectNode template = payload.putObject("template");
	    template.put("name", templateName);

	    ObjectNode language = template.putObject("language");
	    // A null language code defaults to "es".
	    language.put("code", languageCode != null ? languageCode : "es");

	    // When components are null or empty the "components" key is left out of the template
	    // entirely, not sent as an empty array.
	    if (components != null && !components.isEmpty()) {
	        // Limpiamos componentes vacíos
	        template.set("components", TemplateUtils.filterEmptyComponents(components));
	    }

	    log.debug("[META-MAPPER] Payload mensaje construido: {}", payload);
	    return payload;
	}
	// ══════════════════════════════════════════════════════════════════════════
	// 📝 PLANTILLAS
	// ══════════════════════════════════════════════════════════════════════════

	/**
	 * Construye el payload de creación de plantilla.
	 * Body resultante:
	 * {
	 *   "name": "promo_verano",
	 *   "category": "MARKETING",
	 *   "language": "es",
	 *   "components": [...]
	 * }
	 */
	public Map<String, Object> buildTemplatePayload(TemplateFormDto dto) {
	    Map<String, Object> body = new HashMap<>();
	    body.put("name", dto.getName());
	    body.put("category", dto.getCategory());
	    body.put("language", dto.getLanguage());

	    // Usamos un método de 'resolución' para decidir qué componentes enviar
	    body.put("components", resolveComponents(dto));

	    log.debug("[META-MAPPER] Payload create plantilla construido para: {}", dto.getName());
	    return body;
	}

	/**
	 * Payload de update — solo components y category (si viene informada).
	 */
	public Map<String, Object> buildTemplateUpdatePayload(TemplateFormDto dto) {
	    Map<String, Object> body = new HashMap<>();
	    // Category is left out when null or blank, so the update does not send an empty value for
	    // it; components are always included.
	    if (dto.getCategory() != null && !dto.getCategory().isBlank()) {
	        body.put("category", dto.getCategory());
	    }
	    body.put("components", resolveComponents(dto));

	    log.debug("[META-MAPPER] Payload update plantilla construido");
	    return body;
	}

	/**
	 * Metodo auxiliar para decidir el origen de los componentes.
	 */
	private Object resolveComponents(TemplateFormDto dto) {
	    // Components supplied ready-made take priority and are sent as is: no reindexing, no
	    // validation, and the header/body/footer/button fields are ignored. A null or empty list
	    // falls through to building them from the form fields.
	    if (dto.getComponents() != null && !dto.getComponents().isEmpty()) {
	        return dto.getComponents(); 
	    }
	    return buildComponents(dto);
	}

	// ── Constructor de componentes Meta ───────────────────────────────────────

	/**
	 * Ensambla los components del template para Meta.
	 *
	 * Reindexa las variables {{n}} según su posición.
	 * Si escribes: "Hola {{5}}, tu pedido {{8}}", Meta recibe:
	 * "Hola {{1}}, tu pedido {{2}}" y los ejemplos en ese orden.
	 * - HEADER soporta TEXT (con ejemplos), IMAGE/VIDEO/DOCUMENT (con URL/handle de ejemplo).
	 * - BODY soporta {{n}} reindexados y ejemplos body_text.
	 * - BUTTONS admite variables {{n}} en URL (reindexadas también) con ejemplo.
	 * - COPY_CODE usa `example` con el código, URL_STATIC mapeado a URL.
	 * Campos obligatorios que faltan en el formulario generan excepción explícita
	 * para evitar payloads inválidos hacia Meta.
	 */
	private List<Map<String, Object>> buildComponents(TemplateFormDto dto) {
	    // Components are added in the order header, body, footer, buttons. Each one appears only
	    // when its form field is filled in, so an empty form gives an empty list.
	    List<Map<String, Object>> components = new ArrayList<>();

	    // 1. HEADER
	    if (dto.getHeaderFormat() != null && !"NONE".equalsIgnoreCase(dto.getHeaderFormat())) {
	        Map<String, Object> header = new HashMap<>();
	        header.put("type", "HEADER");
	        header.put("format", dto.getHeaderFormat());

	        if ("TEXT".equalsIgnoreCase(dto.getHeaderFormat())
	                && dto.getHeaderText() != null) {
	            // reindexar {{n}} en el header y crear array de ejemplos
	            List<String> headerExamples = new ArrayList<>();
	            String reindexedText = reindexComponentVariables(dto.getHeaderText(), dto.getVariableExamples(), headerExamples);
	            header.put("text", reindexedText);

	            if (!headerExamples.isEmpty()) {
	                Map<String, Object> example = new HashMap<>();
	                example.put("header_text", headerExamples);
	                header.put("example", example);
	            }
	        } else if ("IMAGE".equalsIgnoreCase(dto.getHeaderFormat())
	                || "VIDEO".equalsIgnoreCase(dto.getHeaderFormat())
	                || "DOCUMENT".equalsIgnoreCase(dto.getHeaderFormat())) {
	            // la URL/handle de ejemplo es obligatoria y va en header.example
	            if (dto.getHeaderMediaUrl() == null || dto.getHeaderMediaUrl().isBlank()) {
	                // A missing media example aborts the whole build with BAD_REQUEST instead of
	                // sending a header with no example.
	                throw new CustomException(
	                        "El header de tipo " + dto.getHeaderFormat() + " requiere el campo 'headerMediaUrl'. " +
	                        "Meta exige un ejemplo de medio (URL o handle) para plantillas con header tipo imagen, video o documento.",
	                        HttpStatus.BAD_REQUEST);
	            }
	            Map<String, Object> example = new HashMap<>();
	            example.put("header_handle", List.of(dto.getHeaderMediaUrl()));
	            header.put("example", example);
	        } else if ("LOCATION".equalsIgnoreCase(dto.getHeaderFormat())) {
	            // LOCATION: solo type/format.
	        }

	        // A header with any other format, LOCATION included, is still added with only type and
	        // format.
	        components.add(header);
	    }

	    // 2. BODY
	    if (dto.getBodyText() != null && !dto.getBodyText().isBlank()) {
	        Map<String, Object> bodyComp = new HashMap<>();
	        bodyComp.put("type", "BODY");

	        // reindexar {{n}} en el cuerpo
	        List<String> bodyExamples = new ArrayList<>();
	        String reindexedText = reindexComponentVariables(dto.getBodyText(), dto.getVariableExamples(), bodyExamples);
	        bodyComp.put("text", reindexedText);

	        if (!bodyExamples.isEmpty()) {
	            Map<String, Object> example = new HashMap<>();
	            // body_text is a list of lists (one inner list per example set), while header_text
	            // above is a flat list; the extra List.of wrapping is what produces that shape.
	            example.put("body_text", List.of(bodyExamples));
	            bodyComp.put("example", example);
	        }
	        components.add(bodyComp);
	    }

	    // 3. FOOTER
	    if (dto.getFooterText() != null && !dto.getFooterText().isBlank()) {
	        Map<String, Object> footer = new HashMap<>();
	        footer.put("type", "FOOTER");
	        footer.put("text", dto.getFooterText());
	        components.add(footer);
	    }

	    // 4. BOTONES
	    if (dto.getButtons() != null && !dto.getButtons().isEmpty()) {
	        Map<String, Object> buttonsComp = new HashMap<>();

	        buttonsComp.put("type", "BUTTONS");

	        List<Map<String, Object>> buttonsList = new ArrayList<>();

	        for (TemplateFormDto.ButtonDto b : dto.getButtons()) {
	            Map<String, Object> btn = new HashMap<>();
	            // Normaliza tipos para Meta: URL_STATIC → URL
	            String buttonType = "URL_STATIC".equalsIgnoreCase(b.getType())
	                    ? "URL"
	                    : b.getType();

	            btn.put("type", buttonType);
	            btn.put("text", b.getText());

	            // Aplicar reglas según tipo de botón
	            if ("URL".equalsIgnoreCase(buttonType)) {

	                String originalUrl = b.getUrl();
	                if (originalUrl != null && originalUrl.contains("{{")) {
	                    // Reindexar también las variables de la URL
	                    Pattern varPattern = Pattern.compile("\\{\\{(\\d+)\\}\\}");
	                    Matcher varMatcher = varPattern.matcher(originalUrl);
	                    // Variables are numbered 1..n in order of appearance, so
	                    // "promo/{{7}}/{{3}}" becomes "promo/{{1}}/{{2}}"; the original numbers
	                    // are kept in originalUrl so the example can still look them up.
	                    StringBuffer reindexedUrl = new StringBuffer();
	                    int localIdx = 1;
	                    while (varMatcher.find()) {
	                        varMatcher.appendReplacement(reindexedUrl, "{{" + (localIdx++) + "}}");
	                    }
	                    varMatcher.appendTail(reindexedUrl);

	                    btn.put("url", reindexedUrl.toString());

	                    // Resolver el ejemplo de la URL
	                    String exampleUrl = resolveUrlExample(originalUrl, b.getUrlExample(), dto.getVariableExamples());
	                    btn.put("example", List.of(exampleUrl));
	                } else {
	                    btn.put("url", originalUrl != null ? originalUrl : "");
	                }
	            }
	            else if ("PHONE_NUMBER".equalsIgnoreCase(buttonType))
	                btn.put("phone_number", b.getPhone_number());

	            else if ("COPY_CODE".equalsIgnoreCase(buttonType)) {
	                // Meta usa un campo "example" que contiene la oferta que el usuario podrá copiar.
	                btn.put("text", "Copiar código de oferta");
	                // The code sent to Meta falls back to a fixed placeholder when none was
	                // entered; the button text above is always overwritten, whatever the form
	                // sent.
	                String code = (b.getCodeExample() != null && !b.getCodeExample().isBlank())
	                        ? b.getCodeExample() : "EJEMPLO123";
	                btn.put("example", List.of(code));

	                // Added here and then skipped by continue, so the shared buttonsList.add at
	                // the end of the loop does not add it a second time.
	                buttonsList.add(btn);
	                continue;
	            }

	            else if ("VOICE_CALL".equalsIgnoreCase(buttonType)) {
	                if (b.getTtl_minutes() != null) {
	                    btn.put("ttl_minutes", b.getTtl_minutes());
	                }
	            }
	            // FLOW — flow_id y navigate_screen obligatorios
	            else if ("FLOW".equalsIgnoreCase(buttonType)) {
	                // Both FLOW fields are checked before anything is written, so an invalid
	                // button throws BAD_REQUEST and no partial payload is returned.
	                if (b.getMetaFlowId() == null || b.getMetaFlowId().isBlank()) {
	                    throw new CustomException(
	                            "El botón FLOW requiere un flow publicado y resuelto (flowId inválido o no encontrado)",
	                            HttpStatus.BAD_REQUEST);
	                }
	                if (b.getNavigateScreen() == null || b.getNavigateScreen().isBlank()) {
	                    throw new CustomException(
	                            "El botón FLOW requiere 'navigateScreen' (pantalla inicial del flow)",
	                            HttpStatus.BAD_REQUEST);
	                }
	                btn.put("flow_id", b.getMetaFlowId());
	                btn.put("navigate_screen", b.getNavigateScreen());
	                btn.put("flow_action", "navigate");
	            }

	            buttonsList.add(btn);
	        }

	        buttonsComp.put("buttons", buttonsList);

	        components.add(buttonsComp);
	    }

	    return components;
	}

	private String resolveUrlExample(String url, String urlExample, Map<String, String> variableExamples) {
	    // 1. Si el usuario escribió un ejemplo específico, usarlo.
	    if (urlExample != null && !urlExample.isBlank()) {
	        return urlExample;
	    }
	    
	    // 2. Si no, rellenar con los ejemplos de variables que usamos en el texto
	    if (variableExamples != null && !variableExamples.isEmpty()) {
	        // Lookups use the original {{n}} numbers. With "/p/{{4}}" and a map holding "4" ->
	        // "abc", the result is "/p/abc"; a missing number falls back to "ejemplo".
	        // quoteReplacement keeps '$' or '\' in a value from being read as group references.
	        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{(\\d+)\\}\\}").matcher(url);
	        StringBuffer sb = new StringBuffer();
	        while (m.find()) {
	            String val = variableExamples.getOrDefault(m.group(1), "ejemplo");
	            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(val));
	        }
	        m.appendTail(sb);
	        return sb.toString();
	    }
	    
	    // 3. Fallback si no hay nada: sustituir las variables por un texto de ejemplo
	    return url.replaceAll("\\{\\{\\d+\\}\\}", "ejemplo");
	}

	/**
	 * Reindexa las variables secuenciales ({{1}}, {{2}}...)
	 * y extrae sus ejemplos en el orden correcto.
	 */
	private String reindexComponentVariables(String text, Map<String, String> globalExamples, List<String> targetExamples) {
	    // Null or blank text is returned unchanged and no examples are added, so the caller's
	    // example list stays empty and no "example" block is emitted.
	    if (text == null || text.isBlank()) return text;

	    Pattern pattern = Pattern.compile("\\{\\{(\\d+)\\}\\}");
	    Matcher matcher = pattern.matcher(text);
	    StringBuilder sb = new StringBuilder();

	    int lastEnd = 0;
	    int nextIndex = 1;

	    // Each match adds exactly one example, so targetExamples ends up with as many entries as
	    // there are placeholders, in text order. A repeated variable such as "{{2}} y {{2}}"
	    // becomes "{{1}} y {{2}}" with the same example listed twice.
	    while (matcher.find()) {
	        sb.append(text, lastEnd, matcher.start());
	        String originalIndex = matcher.group(1);

	        // Capturar ejemplo de la variable
	        if (globalExamples != null && globalExamples.containsKey(originalIndex)) {
	            targetExamples.add(globalExamples.get(originalIndex));
	        } else {
	            // Placeholders with no entry in the examples map still get a value, so the example
	            // count always matches the placeholder count.
	            targetExamples.add("Ejemplo");
	        }

	        sb.append("{{").append(nextIndex++).append("}}");
	        lastEnd = matcher.end();
	    }
	    // This copies whatever follows the last match; with no matches at all it copies the whole
	    // text unchanged.
	    sb.append(text.substring(lastEnd));

	    return sb.toString();
	}

	// ══════════════════════════════════════════════════════════════════════════
	// ✈️ FLOWS
	// ══════════════════════════════════════════════════════════════════════════

	/**
	 * Construye el payload de creación de flow.
	 * Body resultante:
	 * {
	 *    "name": "Nombre del flow",
	 *    "categories": [...]
	 * }
	 *
	 * Las categorías se validan contra MetaConstants.FLOW_CATEGORIES.
	 */
	public Map<String, Object> buildFlowPayload(FlowFormDto dto) {
	    // Validar categorías contra valores válidos de Meta
	    for (String category : dto.getCategories()) {
	        // The first unknown category throws and stops the check; the check is case-sensitive
	        // because it uses contains on FLOW_CATEGORIES.
	        if (!MetaConstants.FLOW_CATEGORIES.contains(category)) {
	            throw new CustomException(
	                "Categoría de flow inválida: '" + category + "'. " +
	                "Valores permitidos: " + MetaConstants.FLOW_CATEGORIES,
	                HttpStatus.BAD_REQUEST
	            );
	        }
	    }

	    Map<String, Object> body = new HashMap<>();
	    body.put("name", dto.getName());
	    body.put("categories", dto.getCategories());
	    
	    log.debug("[META-MAPPER] Payload create flow construido para: {}", dto.getName());
	    return body;
	}

	// ══════════════════════════════════════════════════════════════════════════
	// 🛠️ UTILIDADES
	// ══════════════════════════════════════════════════════════════════════════

	/**
	 * Convierte una lista de CampaignAsset en un mapa de llave-valor.
	 */
	public Map<String, String> prepareAssetMap(List<CampaignAsset> assets) {
		// Returns an immutable empty map for null or empty input, so callers must not add to the
		// result in that case.
		if (assets == null || assets.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, String> map = new HashMap<>();
		for (CampaignAsset asset : assets) {
			// Assets with a null key or value are skipped. If a key appears more than once, the
			// last asset wins.
			if (asset.getAssetKey() != null && asset.getAssetValue() != null) {
				map.put(asset.getAssetKey(), asset.getAssetValue());
			}
		}
		return map;
	}

}
