/*
 * Builds and adjusts the JSON "components" arrays of a messaging template, which hold header, body
 * and button entries with their parameters. A variables map becomes components in one of two ways.
 * The plain builder reads key names directly. The template-aware overload first reads the template
 * definition and assigns numbered values to header, body and URL-button slots, then hands the
 * result to the plain builder. Other helpers overlay a media or location header, move leading body
 * parameters into the header, drop empty components, and substitute body parameters into text.
 * Further helpers copy template definitions into a Campaign and map catalog rows to template DTOs.
 * The shared static mapper serves only as a factory for new nodes.
 */
package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.client.meta.dto.TemplateData;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.TemplateCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateUtils {
    private static final Logger log = LoggerFactory.getLogger(TemplateUtils.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Merge assets (images, locations) into components structure.
     */
    public static JsonNode mergeAssets(JsonNode components, java.util.Map<String, String> assets) {
        // With no assets the input comes back untouched, even when it is null or not an array. In
        // every other case the result is a new array.
        if (assets == null || assets.isEmpty()) {
            return components;
        }

        ObjectMapper mapper = new ObjectMapper();
        ArrayNode root;

        if (components != null && !components.isNull() && components.isArray()) {
            // The deep copy leaves the caller's components unmodified. Input that is not an array
            // is replaced by an empty array, so its content is dropped.
            root = (ArrayNode) components.deepCopy();
        } else {
            root = mapper.createArrayNode();
        }

        // Media header (image/video/document)
        String headerLink = assets.get("HEADER_MEDIA_LINK");
        String headerType = assets.get("HEADER_MEDIA_TYPE");

        // A media link takes precedence, so the location branch runs only when no link is given.
        // The type comes from HEADER_MEDIA_TYPE when set, otherwise from the URL. For example,
        // "image/png" gives "image", and no type with "promo.pdf" gives "document". With
        // "promo.gif" and no type, the result is null and no header is touched.
        if (headerLink != null) {
            String type = null;
            if (headerType != null && !headerType.isBlank()) {
                type = normalizeMediaType(headerType);
            } else {
                type = inferMediaTypeFromUrl(headerLink);
            }

            if (type != null) {
                ObjectNode headerComp = findOrCreateHeader(root);

                JsonNode existingParams = headerComp.path("parameters");
                ArrayNode parameters;
                if (existingParams.isArray()) {
                    parameters = (ArrayNode) existingParams;
                    // Existing header parameters are cleared, so the media parameter replaces them
                    // instead of being appended alongside earlier text values.
                    parameters.removeAll();
                } else {
                    parameters = headerComp.putArray("parameters");
                }

                ObjectNode param = parameters.addObject();
                param.put("type", type);

                // The media object is keyed by the type name itself, e.g.
                // {"type":"image","image":{"link":...}}.
                ObjectNode media = param.putObject(type);
                media.put("link", headerLink);

                if ("document".equals(type)) {
                    String filename = assets.get("HEADER_MEDIA_FILENAME");
                    // Documents always carry a filename. When none is supplied, the fixed fallback
                    // "documento.pdf" is used.
                    media.put("filename", (filename != null && !filename.isBlank()) ? filename : "documento.pdf");
                }
            }
        }
        // Location header
        else if ("LOCATION".equals(headerType)) {
            String lat = assets.get("HEADER_LOCATION_LAT");
            String lon = assets.get("HEADER_LOCATION_LON");

            // Both coordinates are required. Without them the copied array is returned with no
            // header change.
            if (lat != null && lon != null) {
                ObjectNode headerComp = findOrCreateHeader(root);

                JsonNode existingParams = headerComp.path("parameters");
                ArrayNode parameters;
                if (existingParams.isArray()) {
                    parameters = (ArrayNode) existingParams;
                    parameters.removeAll();
                } else {
                    parameters = headerComp.putArray("parameters");
                }

                ObjectNode param = parameters.addObject();
                param.put("type", "location");

                ObjectNode loc = param.putObject("location");
                try {
                    // A coordinate that parses is stored as a number; otherwise the raw text is
                    // kept. For example, "-0.18" becomes -0.18, while "abc" stays the string
                    // "abc".
                    loc.put("latitude", Double.parseDouble(lat));
                } catch (Exception e) {
                    loc.put("latitude", lat);
                }
                try {
                    loc.put("longitude", Double.parseDouble(lon));
                } catch (Exception e) {
                    loc.put("longitude", lon);
                }

                String locName = assets.get("HEADER_LOCATION_NAME");
                String locAddr = assets.get("HEADER_LOCATION_ADDRESS");
                if (locName != null)
                    loc.put("name", locName);
                if (locAddr != null)
                    loc.put("address", locAddr);
            }
        }

        return root;
    }

    /**
     * Builds the components JSON required by Meta API from a map of variables.
     * Matches the plantilla structure to handle HEADER text, BODY positional, and
     * BUTTON URL variables correctly.
     */
    public static JsonNode buildComponentsFromVariables(java.util.Map<String, String> variables,
            JsonNode templateComponents) {
        // Without a usable template definition, the plain builder reads key names as they are. A
        // null variables map ends up as an empty array there.
        if (variables == null || templateComponents == null || !templateComponents.isArray()
                || templateComponents.isEmpty()) {
            return buildComponentsFromVariables(variables);
        }

        java.util.Map<String, String> specials = new java.util.LinkedHashMap<>();
        java.util.TreeMap<Integer, String> positional = new java.util.TreeMap<>();

        for (java.util.Map.Entry<String, String> entry : variables.entrySet()) {
            String key = entry.getKey();
            if (key == null)
                continue;

            // Keys with reserved prefixes, or without trailing digits, pass through unchanged. Any
            // other key is ranked by its trailing number, so "var_1" ranks 1 and "name2" ranks 2.
            // If two keys share a number, the one iterated later overwrites the earlier.
            if (key.startsWith("HEADER_MEDIA_") || key.startsWith("HEADER_LOCATION_") || key.startsWith("BUTTON_")) {
                specials.put(key, entry.getValue());
            } else {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)$").matcher(key);
                if (m.find()) {
                    positional.put(Integer.parseInt(m.group(1)), entry.getValue());
                } else {
                    specials.put(key, entry.getValue());
                }
            }
        }

        // All ranked values form one queue in ascending order, whatever their original key names.
        // It is consumed by the header, then the body, then URL buttons. Example: values 1=Ana,
        // 2=Quito, 3=X7, a header "Hola {{1}}" and a body "{{1}}" give HEADER_1=Ana and 1=Quito.
        // X7 then goes to the first URL button with a placeholder.
        java.util.List<String> values = new java.util.ArrayList<>(positional.values());
        int valueIdx = 0;

        // The original names of ranked keys are not carried over. Numbered keys reaching the plain
        // builder come only from the slots assigned below.
        java.util.Map<String, String> adjusted = new java.util.LinkedHashMap<>(specials);

        // Components are visited in template order. A BODY listed before the HEADER therefore
        // takes the first values.
        for (JsonNode comp : templateComponents) {
            String type = comp.path("type").asText();
            if ("HEADER".equalsIgnoreCase(type) && "TEXT".equalsIgnoreCase(comp.path("format").asText())) {
                // The count is the highest placeholder number, not the number of occurrences.
                // "{{1}} y {{1}}" gives 1, and "{{3}}" alone gives 3.
                int count = countPlaceholdersInText(comp.path("text").asText(""));
                for (int i = 0; i < count && valueIdx < values.size(); i++) {
                    adjusted.put("HEADER_" + (i + 1), values.get(valueIdx++));
                }
            } else if ("BODY".equalsIgnoreCase(type)) {
                int count = countPlaceholdersInText(comp.path("text").asText(""));
                for (int i = 0; i < count && valueIdx < values.size(); i++) {
                    adjusted.put(String.valueOf(i + 1), values.get(valueIdx++));
                }
            }
        }

        // Buttons are handled in a second pass so that they only receive values left over from
        // header and body. The index i is the button's position within its BUTTONS array.
        for (JsonNode comp : templateComponents) {
            if ("BUTTONS".equalsIgnoreCase(comp.path("type").asText())) {
                JsonNode buttons = comp.path("buttons");
                if (buttons.isArray()) {
                    for (int i = 0; i < buttons.size(); i++) {
                        JsonNode btn = buttons.get(i);
                        if ("URL".equalsIgnoreCase(btn.path("type").asText())) {
                            int count = countPlaceholdersInText(btn.path("url").asText(""));
                            // Each URL button with at least one placeholder takes exactly one
                            // value, however many placeholders its URL has.
                            if (count > 0 && valueIdx < values.size()) {
                                adjusted.put("BUTTON_URL_" + i, values.get(valueIdx++));
                            }
                        }
                    }
                }
            }
        }

        return buildComponentsFromVariables(adjusted);
    }

    /**
     * Returns the largest {{n}} index, or 0 when there is none. A digit run too large for an int
     * makes parseInt throw NumberFormatException.
     */
    private static int countPlaceholdersInText(String text) {
        if (text == null || text.isBlank())
            return 0;
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\{\\{(\\d+)\\}\\}");
        java.util.regex.Matcher m = p.matcher(text);
        int max = 0;
        while (m.find()) {
            max = Math.max(max, Integer.parseInt(m.group(1)));
        }
        return max;
    }

    /**
     * Builds the components JSON required by Meta API from a map of variables.
     */
    public static JsonNode buildComponentsFromVariables(java.util.Map<String, String> variables) {
        // An empty or null map yields an empty array, without even a body component.
        if (variables == null || variables.isEmpty()) {
            return objectMapper.createArrayNode();
        }
        // Normalize var_XX to XX
        java.util.Map<String, String> normalizedVars = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, String> entry : variables.entrySet()) {
            String k = entry.getKey();
            // "var_12" becomes "12". If both "var_1" and "1" are present, the one iterated later
            // wins.
            if (k != null && k.matches("var_\\d+")) {
                k = k.substring(4);
            }
            normalizedVars.put(k, entry.getValue());
        }
        variables = normalizedVars;

        ArrayNode components = objectMapper.createArrayNode();

        // --- HEADER ---
        String headerLink = variables.get("HEADER_MEDIA_LINK");
        String headerType = variables.get("HEADER_MEDIA_TYPE");

        // Unlike mergeAssets, this branch needs an explicit type and does not infer it from the
        // URL.
        if (headerLink != null && headerType != null) {
            ObjectNode headerComp = components.addObject();
            headerComp.put("type", "header");
            ArrayNode hParams = headerComp.putArray("parameters");
            ObjectNode hParam = hParams.addObject();

            String type = normalizeMediaType(headerType);
            if (type == null)
                type = "document";

            hParam.put("type", type);
            ObjectNode media = hParam.putObject(type);
            media.put("link", headerLink);

            if ("document".equals(type)) {
                String filename = variables.get("HEADER_MEDIA_FILENAME");
                media.put("filename", (filename != null && !filename.isBlank()) ? filename : "documento.pdf");
            }
        } else if ("LOCATION".equals(headerType)) {
            String lat = variables.get("HEADER_LOCATION_LAT");
            String lon = variables.get("HEADER_LOCATION_LON");

            if (lat != null && lon != null) {
                ObjectNode headerComp = components.addObject();
                headerComp.put("type", "header");
                ArrayNode hParams = headerComp.putArray("parameters");
                ObjectNode hParam = hParams.addObject();
                hParam.put("type", "location");
                ObjectNode loc = hParam.putObject("location");

                try {
                    loc.put("latitude", Double.parseDouble(lat));
                } catch (Exception e) {
                    loc.put("latitude", lat);
                }
                try {
                    loc.put("longitude", Double.parseDouble(lon));
                } catch (Exception e) {
                    loc.put("longitude", lon);
                }

                String locName = variables.get("HEADER_LOCATION_NAME");
                String locAddr = variables.get("HEADER_LOCATION_ADDRESS");
                if (locName != null)
                    loc.put("name", locName);
                if (locAddr != null)
                    loc.put("address", locAddr);
            }
        }

        // --- BODY ---
        ObjectNode bodyComponent = components.addObject();
        bodyComponent.put("type", "body");
        ArrayNode parameters = bodyComponent.putArray("parameters");

        java.util.List<String> sortedKeys = new java.util.ArrayList<>();
        for (String key : variables.keySet()) {
            if (key.matches("\\d+")) {
                sortedKeys.add(key);
            }
        }
        // Sorting numerically puts "10" after "9" rather than after "1".
        java.util.Collections.sort(sortedKeys, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));

        for (String key : sortedKeys) {
            ObjectNode param = parameters.addObject();
            param.put("type", "text");
            param.put("text", variables.get(key));
        }

        // Leftover keys that are neither numbered nor HEADER_/BUTTON_ prefixed become extra body
        // texts, in map order after the numbered ones. For example, {"2":"b","1":"a","promo":"x"}
        // gives the texts a, b, x.
        for (java.util.Map.Entry<String, String> entry : variables.entrySet()) {
            String key = entry.getKey();
            if (!key.matches("\\d+") && !key.startsWith("HEADER_") && !key.startsWith("BUTTON_")) {
                ObjectNode param = parameters.addObject();
                param.put("type", "text");
                param.put("text", entry.getValue());
            }
        }

        // --- HEADER TEXT ---
        java.util.List<String> headerTextKeys = new java.util.ArrayList<>();
        for (String key : variables.keySet()) {
            if (key.matches("HEADER_\\d+")) {
                headerTextKeys.add(key);
            }
        }
        if (!headerTextKeys.isEmpty()) {
            java.util.Collections.sort(headerTextKeys, (a, b) -> {
                // The number is read after the seven-character prefix "HEADER_", so HEADER_10
                // sorts after HEADER_2.
                int ia = Integer.parseInt(a.substring(7));
                int ib = Integer.parseInt(b.substring(7));
                return Integer.compare(ia, ib);
            });

            // A media or location header created above is reused, and the text parameters are
            // appended after its media parameter. Otherwise a new header is added at the end of
            // the array, after body.
            ObjectNode headerComp = findOrCreateHeader(components);
            ArrayNode hParams = headerComp.has("parameters") ? (ArrayNode) headerComp.get("parameters")
                    : headerComp.putArray("parameters");

            for (String key : headerTextKeys) {
                ObjectNode hParam = hParams.addObject();
                hParam.put("type", "text");
                hParam.put("text", variables.get(key));
            }
        }

        // --- BUTTONS ---
        for (int i = 0; i < 10; i++) {
            String btnVal = variables.get("BUTTON_URL_" + i);
            if (btnVal != null) {
                ObjectNode btnComp = components.addObject();
                btnComp.put("type", "button");
                btnComp.put("sub_type", "url");
                btnComp.put("index", String.valueOf(i));
                ArrayNode bParams = btnComp.putArray("parameters");
                ObjectNode bParam = bParams.addObject();
                bParam.put("type", "text");
                bParam.put("text", btnVal);
            }

            String copyCodeVal = variables.get("BUTTON_COPY_CODE_" + i);
            if (copyCodeVal != null) {
                ObjectNode btnComp = components.addObject();
                btnComp.put("type", "button");
                btnComp.put("sub_type", "copy_code");
                btnComp.put("index", String.valueOf(i));
                ArrayNode bParams = btnComp.putArray("parameters");
                ObjectNode bParam = bParams.addObject();
                bParam.put("type", "coupon_code");
                bParam.put("coupon_code", copyCodeVal);
            }
        }

        return components;
    }

    /**
     * Each {{n}} is replaced with the text of the n-th parameter of every body component.
     * Placeholders beyond the parameter count stay as they are. For example, "Hola {{1}}, código
     * {{2}}" with ["Ana","X7"] gives "Hola Ana, código X7". A parameter without "text" is replaced
     * by "".
     */
    public static String renderTemplate(String body, JsonNode components) {
        if (body == null)
            return null;
        if (components == null || !components.isArray())
            return body;

        String rendered = body;
        for (JsonNode component : components) {
            String type = component.path("type").asText();
            if ("body".equalsIgnoreCase(type)) {
                JsonNode parameters = component.path("parameters");
                if (parameters.isArray()) {
                    for (int i = 0; i < parameters.size(); i++) {
                        String placeholder = "{{" + (i + 1) + "}}";
                        String value = parameters.get(i).path("text").asText("");
                        rendered = rendered.replace(placeholder, value);
                    }
                }
            }
        }
        return rendered;
    }

    public static boolean hasParameters(JsonNode components) {
        if (components == null || !components.isArray())
            return false;
        for (JsonNode component : components) {
            // Any component with a non-empty "parameters" node counts; header, body and button
            // components are treated alike.
            JsonNode params = component.get("parameters");
            if (params != null && !params.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeMediaType(String inputType) {
        if (inputType == null)
            return null;
        String lower = inputType.toLowerCase();
        // Matching is by substring. "IMAGE" and "image/jpeg" give image, and "application/pdf"
        // gives document. Anything else is only lowercased, so "AUDIO" becomes "audio".
        if (lower.contains("image"))
            return "image";
        if (lower.contains("video"))
            return "video";
        if (lower.contains("pdf") || lower.contains("document"))
            return "document";
        return lower;
    }

    private static String inferMediaTypeFromUrl(String url) {
        if (url == null)
            return null;
        String lower = url.toLowerCase();
        // Only the URL suffix is checked, so "a.jpg?x=1" yields null.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png"))
            return "image";
        if (lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".avi"))
            return "video";
        if (lower.endsWith(".pdf"))
            return "document";
        return null;
    }

    /**
     * Enriquece el objeto Campaign con metadatos de la plantilla de Meta.
     */
    public static Campaign applyTemplateMetadata(Campaign campaign, TemplateData templateData) {
        if (templateData == null || templateData.getData() == null) {
            return campaign;
        }

        // The template whose id equals the campaign's catalog id, compared as text, is used; only
        // the first match counts. Its components are copied only when the campaign has no template
        // yet (null or JSON null). Object entries are copied without "example".
        templateData.getData().stream()
                .filter(t -> t.getId().equals(String.valueOf(campaign.getTemplateCatalogId())))
                .findFirst()
                .ifPresent(matched -> {
                    if (matched.getComponents() != null
                            && (campaign.getMessageTemplate() == null || campaign.getMessageTemplate().isNull())) {
                        ArrayNode components = objectMapper.createArrayNode();
                        matched.getComponents().forEach(c -> {
                            if (c.isObject()) {
                                ObjectNode copy = (ObjectNode) c.deepCopy();
                                copy.remove("example");
                                components.add(copy);
                            } else {
                                components.add(c);
                            }
                        });
                        campaign.setMessageTemplate(components);
                    }
                });

        return campaign;
    }

    /**
     * Enriquece el objeto Campaign con componentes de la plantilla.
     */
    public static Campaign applyTemplateMetadata(Campaign campaign, TemplateCatalog catalog) {
        if (catalog == null) {
            return campaign;
        }

        // As with the DTO version, an existing campaign template is never overwritten. Non-array
        // catalog components are ignored.
        if (catalog.getComponents() != null && catalog.getComponents().isArray()
                && (campaign.getMessageTemplate() == null || campaign.getMessageTemplate().isNull())) {
            campaign.setMessageTemplate(stripExampleFields(catalog.getComponents()));
        }

        return campaign;
    }

    /**
     * Elimina el campo 'example' de los componentes del catálogo.
     */
    private static JsonNode stripExampleFields(JsonNode components) {
        if (components == null || !components.isArray()) {
            return components;
        }
        // Object entries are deep-copied before "example" is removed, so the catalog's own nodes
        // stay intact. Entries that are not objects are shared as they are.
        ArrayNode stripped = objectMapper.createArrayNode();
        for (JsonNode component : components) {
            if (component.isObject()) {
                ObjectNode copy = (ObjectNode) component.deepCopy();
                copy.remove("example");
                stripped.add(copy);
            } else {
                stripped.add(component);
            }
        }
        return stripped;
    }

    public static TemplateData mapToTemplateData(List<TemplateCatalog> list) {
        TemplateData td = new TemplateData();
        // The catalog's meta id becomes the DTO id. A quality score is wrapped only when present.
        // The component nodes are added as the same instances and are not copied.
        td.setData(list.stream().map(tc -> {
            TemplateData.Template t = new TemplateData.Template();
            t.setName(tc.getName());
            t.setId(tc.getMetaId());
            t.setStatus(tc.getStatus());
            t.setCategory(tc.getCategory());
            t.setLanguage(tc.getLanguage());

            if (tc.getQualityScore() != null) {
                TemplateData.QualityScore qs = new TemplateData.QualityScore();
                qs.setScore(tc.getQualityScore());
                t.setQuality_score(qs);
            }

            if (tc.getComponents() != null && tc.getComponents().isArray()) {
                List<JsonNode> componentsList = new ArrayList<>();
                for (JsonNode node : tc.getComponents()) {
                    componentsList.add(node);
                }
                t.setComponents(componentsList);
            }

            return t;
        }).collect(java.util.stream.Collectors.toList()));

        return td;
    }

    /**
     * Alinea componentes de plantillas con variable en HEADER.
     */
    public static JsonNode alignHeaderComponents(JsonNode components, JsonNode templateComponents) {
        if (components == null || !components.isArray() || templateComponents == null
                || !templateComponents.isArray()) {
            return components;
        }

        // 1. Contar variables en el HEADER de la plantilla
        int headerVarCount = 0;
        // Unlike countPlaceholdersInText, this counts occurrences, so "{{1}} {{1}}" counts as 2.
        // Only the first TEXT header is examined.
        for (JsonNode comp : templateComponents) {
            if ("HEADER".equalsIgnoreCase(comp.path("type").asText()) &&
                    "TEXT".equalsIgnoreCase(comp.path("format").asText())) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{\\d+\\}\\}")
                        .matcher(comp.path("text").asText(""));
                while (m.find())
                    headerVarCount++;
                break;
            }
        }

        if (headerVarCount == 0)
            return components;

        // 2. Verificar si el componente HEADER ya tiene parámetros en la campaña
        for (JsonNode comp : components) {
            if ("header".equalsIgnoreCase(comp.path("type").asText())) {
                JsonNode params = comp.path("parameters");
                if (params.isArray() && params.size() > 0)
                    return components; // Ya está bien
            }
        }

        // 3. Si tiene variables en el header pero la lista es empty (o el componente
        // HEADER no existe),
        // necesitamos mover las primeras X variables del BODY al HEADER.
        ArrayNode bodyParams = null;
        // Only the first body component is used. If its parameters are not an array, the
        // components are returned unchanged.
        for (JsonNode comp : components) {
            if ("body".equalsIgnoreCase(comp.path("type").asText())) {
                JsonNode params = comp.path("parameters");
                if (params.isArray())
                    bodyParams = (ArrayNode) params;
                break;
            }
        }

        if (bodyParams == null || bodyParams.size() < headerVarCount)
            return components;

        // The result is rebuilt in the order header, body, then the remaining components. Any
        // other fields on the original header and body are dropped. Example: one header variable
        // and body parameters [A,B,C] give a header [A] and a body [B,C].
        ArrayNode result = objectMapper.createArrayNode();

        // Crear nuevo componente HEADER
        ObjectNode headerComp = objectMapper.createObjectNode();
        headerComp.put("type", "header");
        ArrayNode headerParams = headerComp.putArray("parameters");
        for (int i = 0; i < headerVarCount; i++) {
            headerParams.add(bodyParams.get(i));
        }
        result.add(headerComp);

        // Actualizar cuerpo del BODY
        ObjectNode newBody = objectMapper.createObjectNode();
        newBody.put("type", "body");
        ArrayNode newBodyParams = newBody.putArray("parameters");
        for (int i = headerVarCount; i < bodyParams.size(); i++) {
            newBodyParams.add(bodyParams.get(i));
        }
        result.add(newBody);

        // Añadir el resto de componentes (excepto header y body originales)
        for (JsonNode comp : components) {
            String type = comp.path("type").asText();
            if (!"header".equalsIgnoreCase(type) && !"body".equalsIgnoreCase(type)) {
                result.add(comp);
            }
        }

        return result;
    }

    /**
     * Filtra componentes sin parámetros, conservando botones.
     */
    public static JsonNode filterEmptyComponents(JsonNode components) {
        if (components == null || !components.isArray())
            return components;

        ArrayNode filtered = objectMapper.createArrayNode();
        for (JsonNode node : components) {
            String type = node.path("type").asText();

            // Mantener body y headers que tengan parámetros
            if (node.has("parameters") && node.get("parameters").isArray() && node.get("parameters").size() > 0) {
                filtered.add(node);
            }
            // Mantener botones (pueden no tener parámetros si son estáticos)
            else if ("BUTTON".equalsIgnoreCase(type)) {
                filtered.add(node);
            }
            // Mantener headers que declaren el campo de parámetros aunque esté vacío
            else if ("HEADER".equalsIgnoreCase(type) && node.has("parameters")) {
                filtered.add(node);
            }
        }
        return filtered;
    }

    /**
     * Returns the first header found, matched case-insensitively, so changes to it show up in
     * root. When there is none, a new header is appended at the end of root.
     */
    private static ObjectNode findOrCreateHeader(ArrayNode root) {
        for (JsonNode node : root) {
            if ("header".equalsIgnoreCase(node.path("type").asText())) {
                return (ObjectNode) node;
            }
        }
        ObjectNode headerComp = root.addObject();
        headerComp.put("type", "header");
        return headerComp;
    }
}
