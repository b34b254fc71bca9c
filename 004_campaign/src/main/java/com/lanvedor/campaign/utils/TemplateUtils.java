/*
 * Turns flat string variable maps and asset maps into message-template component arrays of header,
 * body and button entries with typed parameters, and reshapes or reads such arrays afterwards. The
 * two-argument buildComponentsFromVariables first renumbers values against the template's own
 * placeholders, then passes them to the one-argument overload, which emits the JSON. mergeAssets
 * injects header media or a location into a copy of an existing array, while alignHeaderComponents
 * and filterEmptyComponents repair and prune arrays. renderTemplate substitutes body parameters
 * back into text, and the applyTemplateMetadata overloads and mapToTemplateData move stored
 * catalog components into campaigns or a TemplateData response. All methods are static and share
 * one ObjectMapper for node creation, and findOrCreateHeader is the shared helper that locates or
 * appends the header entry.
 */
package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.client.meta.dto.TemplateData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateUtils {

    private static final Logger log = LoggerFactory.getLogger(TemplateUtils.class);
    /**
     * Shared by the static methods and used only as a factory for new array and object nodes, so
     * it needs no configuration.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns a header-enriched copy of components. With no assets the input comes back as is,
     * possibly null. Otherwise a null or non-array input is replaced by a fresh empty array, and
     * an array is deep-copied so the caller's node is not changed. A media link wins over a
     * location: the location branch runs only when HEADER_MEDIA_LINK is absent and
     * HEADER_MEDIA_TYPE is exactly LOCATION.
     */
    public static JsonNode mergeAssets(JsonNode components, java.util.Map<String, String> assets) {
        if (assets == null || assets.isEmpty()) {
            return components;
        }
        
        // 1. Clonar o crear mutablement los componentes
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        com.fasterxml.jackson.databind.node.ArrayNode root;
        
        if (components == null || components.isNull() || !components.isArray()) {
            root = mapper.createArrayNode();
        } else {
            root = (com.fasterxml.jackson.databind.node.ArrayNode) components.deepCopy();
        }

        // 2. Procesar HEADER_MEDIA
        String headerLink = assets.get("HEADER_MEDIA_LINK");
        String headerType = assets.get("HEADER_MEDIA_TYPE");

        if (headerLink != null) {
            // An explicit, non-blank type is normalized, so image/png gives image. Otherwise the
            // type is guessed from the URL suffix, which yields null for an unknown extension, and
            // then nothing is injected.
            String type = (headerType != null && !headerType.isBlank()) 
                    ? normalizeMediaType(headerType) 
                    : inferMediaTypeFromUrl(headerLink);
            
            if (type != null) {
                com.fasterxml.jackson.databind.node.ObjectNode headerComp = findOrCreateHeader(root);
                JsonNode existingParams = headerComp.path("parameters");
                com.fasterxml.jackson.databind.node.ArrayNode parameters;
                // Reuses the first existing header and clears its parameters, so repeated merges
                // leave a single media parameter instead of piling up entries. When the field is
                // absent, path returns a missing node, isArray is false, and a new array is
                // created.
                if (!existingParams.isArray()) {
                    parameters = headerComp.putArray("parameters");
                } else {
                    // Limpiar previos si se re-inyectan
                    parameters = (com.fasterxml.jackson.databind.node.ArrayNode) existingParams;
                    parameters.removeAll();
                }

                com.fasterxml.jackson.databind.node.ObjectNode param = parameters.addObject();
                param.put("type", type);
                
                // The media object is keyed by the type itself, giving for example type image with
                // an image object holding the link.
                com.fasterxml.jackson.databind.node.ObjectNode media = param.putObject(type);
                media.put("link", headerLink);
                
                // Si es documento, se incluye un nombre de archivo
                if ("document".equals(type)) {
                    String filename = assets.get("HEADER_MEDIA_FILENAME");
                    // Documents get a filename; a missing or blank HEADER_MEDIA_FILENAME falls
                    // back to documento.pdf.
                    media.put("filename", (filename != null && !filename.isBlank()) ? filename : "documento.pdf");
                }
            }
        } else if ("LOCATION".equals(headerType)) {
            String lat = assets.get("HEADER_LOCATION_LAT");
            String lon = assets.get("HEADER_LOCATION_LON");
            // Both coordinates are required; if either is missing, no header is touched. Latitude
            // and longitude are stored as the given strings, not parsed into numbers.
            if (lat != null && lon != null) {
                com.fasterxml.jackson.databind.node.ObjectNode headerComp = findOrCreateHeader(root);
                JsonNode existingParams = headerComp.path("parameters");
                com.fasterxml.jackson.databind.node.ArrayNode parameters;
                if (!existingParams.isArray()) {
                    parameters = headerComp.putArray("parameters");
                } else {
                    parameters = (com.fasterxml.jackson.databind.node.ArrayNode) existingParams;
                    parameters.removeAll();
                }

                com.fasterxml.jackson.databind.node.ObjectNode param = parameters.addObject();
                param.put("type", "location");
                com.fasterxml.jackson.databind.node.ObjectNode loc = param.putObject("location");
                loc.put("latitude", lat);
                loc.put("longitude", lon);
                
                // Opcionales para ubicacion
                String locName = assets.get("HEADER_LOCATION_NAME");
                String locAddr = assets.get("HEADER_LOCATION_ADDRESS");
                // Name and address are added only when the key is present; a blank value is still
                // written.
                if (locName != null) loc.put("name", locName);
                if (locAddr != null) loc.put("address", locAddr);
            }
        }

        return root;
    }

    /**
     * Renumbers a caller's variables to match the template's own placeholders, then builds the
     * JSON through the one-argument overload. Without a usable template array, it builds from the
     * variables as given. Example: a template with HEADER text 'Hi {{1}}', BODY '{{1}} {{2}}' and
     * a URL button at index 1 with '{{1}}', given var_1=A, var_2=B, var_3=C and var_4=D. The
     * values become [A,B,C,D] and map to HEADER_1=A, 1=B, 2=C and BUTTON_URL_1=D.
     */
    public static JsonNode buildComponentsFromVariables(java.util.Map<String, String> variables, JsonNode templateComponents) {
        if (variables == null || templateComponents == null || !templateComponents.isArray()) {
            return buildComponentsFromVariables(variables);
        }

        // 1. Separate special keys from positional ones
        java.util.Map<String, String> specials = new java.util.LinkedHashMap<>();
        java.util.TreeMap<Integer, String> positional = new java.util.TreeMap<>();

        for (java.util.Map.Entry<String, String> entry : variables.entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;

            // Identify special keys that shouldn't be renumbered
            if (key.startsWith("HEADER_MEDIA_") || key.startsWith("HEADER_LOCATION_") || key.startsWith("BUTTON_")) {
                specials.put(key, entry.getValue());
                continue;
            }

            // Keys ending in digits are treated as positional
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)$").matcher(key);
            if (m.find()) {
                positional.put(Integer.parseInt(m.group(1)), entry.getValue());
            } else {
                specials.put(key, entry.getValue());
            }
        }

        // valueIdx consumes values left to right across header, body and buttons, so each
        // positional value is used at most once and surplus values are dropped.
        List<String> values = new java.util.ArrayList<>(positional.values());
        int valueIdx = 0;

        // Use specials in the final map
        Map<String, String> adjusted = new java.util.LinkedHashMap<>(specials);

        // 2. Map positional values to HEADER and BODY placeholders
        for (JsonNode comp : templateComponents) {
            String type = comp.path("type").asText();
            if ("HEADER".equalsIgnoreCase(type) && "TEXT".equalsIgnoreCase(comp.path("format").asText())) {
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

        // 3. Handle BUTTONS placeholders (numerical, but sequential after HEADER/BODY)
        for (JsonNode comp : templateComponents) {
            if ("BUTTONS".equalsIgnoreCase(comp.path("type").asText())) {
                JsonNode buttons = comp.path("buttons");
                if (buttons.isArray()) {
                    for (int i = 0; i < buttons.size(); i++) {
                        JsonNode btn = buttons.get(i);
                        if ("URL".equalsIgnoreCase(btn.path("type").asText())) {
                            int count = countPlaceholdersInText(btn.path("url").asText(""));
                            if (count > 0 && valueIdx < values.size()) {
                                // Only one value is consumed per URL button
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
     * Returns the highest placeholder number, not the number of matches: 'A {{1}} B {{3}}' gives 3
     * and '{{2}}{{2}}' gives 2. Null or blank text gives 0, and a very long digit run inside the
     * braces makes parseInt throw.
     */
    private static int countPlaceholdersInText(String text) {
        if (text == null || text.isBlank()) return 0;
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\{\\{(\\d+)\\}\\}");
        java.util.regex.Matcher m = p.matcher(text);
        int max = 0;
        while (m.find()) {
            max = Math.max(max, Integer.parseInt(m.group(1)));
        }
        return max;
    }

    /**
     * Builds components in a fixed order: an optional media or location header, then a body that
     * is present even with no parameters, then header text parameters, then button entries. Bare
     * numeric keys and var_n keys feed the body in numeric order. Any other key not starting with
     * HEADER_ or BUTTON_ is appended to the body after them, in map iteration order.
     */
    public static JsonNode buildComponentsFromVariables(Map<String, String> variables) {
        if (variables == null || variables.isEmpty()) {
            return objectMapper.createArrayNode();
        }

        // Normalization of keys (e.g., var_1 -> 1) to support positional params
        Map<String, String> normalizedVars = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, String> entry : variables.entrySet()) {
            String k = entry.getKey();
            // var_12 becomes 12, so it merges with a plain 12 key; if both exist, whichever comes
            // later in iteration overwrites the other in normalizedVars.
            if (k != null && k.matches("var_\\d+")) {
                k = k.substring(4); // Strip "var_"
            }
            normalizedVars.put(k, entry.getValue());
        }
        variables = normalizedVars; // Use the normalized map from here on

        ArrayNode components = objectMapper.createArrayNode();

        // Header media or location
        String headerLink = variables.get("HEADER_MEDIA_LINK");
        String headerType = variables.get("HEADER_MEDIA_TYPE");

        // Unlike mergeAssets, this media header needs an explicit type, so a link without
        // HEADER_MEDIA_TYPE is ignored rather than guessed from the URL.
        if (headerLink != null && headerType != null) {
             ObjectNode headerComp = components.addObject();
             headerComp.put("type", "header");
             ArrayNode hParams = headerComp.putArray("parameters");
             ObjectNode hParam = hParams.addObject();
             String type = normalizeMediaType(headerType);
             if (type == null) type = "document";
             hParam.put("type", type);
             ObjectNode media = hParam.putObject(type);
             media.put("link", headerLink);
             
             if ("document".equals(type)) {
                 String filename = variables.get("HEADER_MEDIA_FILENAME");
                 media.put("filename", (filename != null && !filename.isBlank()) ? filename : "documento.pdf");
             }
        } 
        else if ("LOCATION".equals(headerType)) {
            String lat = variables.get("HEADER_LOCATION_LAT");
            String lon = variables.get("HEADER_LOCATION_LON");
            if (lat != null && lon != null) {
                ObjectNode headerComp = components.addObject();
                headerComp.put("type", "header");
                ArrayNode hParams = headerComp.putArray("parameters");
                ObjectNode hParam = hParams.addObject();
                hParam.put("type", "location");
                ObjectNode loc = hParam.putObject("location");
                loc.put("latitude", lat);
                loc.put("longitude", lon);
                
                String locName = variables.get("HEADER_LOCATION_NAME");
                String locAddr = variables.get("HEADER_LOCATION_ADDRESS");
                if (locName != null) loc.put("name", locName);
                if (locAddr != null) loc.put("address", locAddr);
            }
        }

        // BODY Components
        ObjectNode bodyComponent = components.addObject();
        bodyComponent.put("type", "body");
        ArrayNode parameters = bodyComponent.putArray("parameters");

        // 1. Collect BODY keys (where key is just a number, like "1", "2")
        List<String> sortedKeys = new java.util.ArrayList<>();
        for (String key : variables.keySet()) {
            if (key.matches("\\d+")) {
                sortedKeys.add(key);
            }
        }
        
        // Ensure body variables {{1}}, {{2}}... are in correct order
        Collections.sort(sortedKeys, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));

        for (String key : sortedKeys) {
            ObjectNode param = parameters.addObject();
            param.put("type", "text");
            param.put("text", variables.get(key));
        }
        
        // 2. Collect remaining keys into BODY
        // Except those specifically prefixed for other components
        for (java.util.Map.Entry<String, String> entry : variables.entrySet()) {
             String key = entry.getKey();
             // Skips keys already placed as numbered body values, and all HEADER_ and BUTTON_
             // keys, including media, location and HEADER_n ones.
             if (key.matches("\\d+") || key.startsWith("HEADER_") || key.startsWith("BUTTON_")) continue;

             ObjectNode param = parameters.addObject();
             param.put("type", "text");
             param.put("text", entry.getValue());
        }

        // --- HEADER TEXT PLACEHOLDERS ---
        // If we have HEADER_1, HEADER_2, etc., they belong to the HEADER component
        List<String> headerTextKeys = new java.util.ArrayList<>();
        for (String key : variables.keySet()) {
            if (key.matches("HEADER_\\d+")) {
                headerTextKeys.add(key);
            }
        }
        // substring(7) strips the seven characters of HEADER_ before comparing numbers. If a media
        // or location header was built above, the text parameters are appended to its parameters;
        // otherwise a new header is appended after the body.
        if (!headerTextKeys.isEmpty()) {
            Collections.sort(headerTextKeys, (a, b) -> {
                int ia = Integer.parseInt(a.substring(7));
                int ib = Integer.parseInt(b.substring(7));
                return Integer.compare(ia, ib);
            });
            ObjectNode headerComp = findOrCreateHeader(components);
            ArrayNode hParams = headerComp.has("parameters") ? (ArrayNode) headerComp.get("parameters") : headerComp.putArray("parameters");
            for (String key : headerTextKeys) {
                ObjectNode hParam = hParams.addObject();
                hParam.put("type", "text");
                hParam.put("text", variables.get(key));
            }
        }

        // Button URL or COPY_CODE parameters for button indices 0-9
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
                // Copy-code buttons carry their value under coupon_code rather than text.
                bParam.put("type", "coupon_code");
                bParam.put("coupon_code", copyCodeVal);
            }
        }

        return components;
    }

    /**
     * Renders the template body text by replacing placeholders {{1}}, {{2}}, etc.
     * with values from the components JSON payload.
     */
    public static String renderTemplate(String body, JsonNode components) {
        if (body == null) return null;
        if (components == null || !components.isArray()) {
            return body; // Return raw body as fallback
        }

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

    /**
     * Checks if any of the components has a non-empty parameters list.
     */
    public static boolean hasParameters(JsonNode components) {
        if (components == null || !components.isArray())
            return false;
        for (JsonNode component : components) {
            JsonNode params = component.get("parameters");
            if (params != null && !params.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static String normalizePhone(String input) {
        // Delegates to PhoneNumberUtil.validatePhoneNumber and returns its result unchanged.
        return PhoneNumberUtil.validatePhoneNumber(input);
    }

    /**
     * Normaliza el tipo de medio enviado por el cliente a los tipos de Meta.
     */
    private static String normalizeMediaType(String inputType) {
        if (inputType == null) return null;
        String lower = inputType.toLowerCase();
        if (lower.contains("image")) return "image";
        if (lower.contains("video")) return "video";
        if (lower.contains("pdf") || lower.contains("document")) return "document";
        return lower; // Fallback
    }

    /**
     * Intenta inferir el tipo de medio detectando la extensión del archivo en la URL.
     */
    private static String inferMediaTypeFromUrl(String url) {
        if (url == null) return null;
        String lower = url.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) return "image";
        if (lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".avi")) return "video";
        if (lower.endsWith(".pdf")) return "document";
        return null;
    }

    /**
     * Finds the first template whose id equals the campaign's templateCatalogId as a string, and
     * copies its component nodes into a new array for the campaign. The campaign is changed in
     * place and returned. An existing, non-null message template is left untouched, and when
     * nothing matches the campaign stays as it was.
     */
    public static com.lanvedor.campaign.entity.Campaign applyTemplateMetadata(
            com.lanvedor.campaign.entity.Campaign campaign, TemplateData templateData) {
        if (templateData == null || templateData.getData() == null)
            return campaign;

        templateData.getData().stream()
                .filter(t -> t.getId().equals(String.valueOf(campaign.getTemplateCatalogId())))
                .findFirst()
                .ifPresent(matched -> {
                    if (matched.getComponents() != null
                            && (campaign.getMessageTemplate() == null || campaign.getMessageTemplate().isNull())) {
                        ArrayNode components = objectMapper.createArrayNode();
                        matched.getComponents().forEach(components::add);
                        campaign.setMessageTemplate(components);
                    }
                });
        return campaign;
    }

    /**
     * Applies the same rule for a stored catalog entry: the catalog's components are set on the
     * campaign only when they form an array and the campaign has no message template or a JSON
     * null one.
     */
    public static com.lanvedor.campaign.entity.Campaign applyTemplateMetadata(
            com.lanvedor.campaign.entity.Campaign campaign, com.lanvedor.campaign.entity.TemplateCatalog catalog) {
        if (catalog == null)
            return campaign;

        if (catalog.getComponents() != null && catalog.getComponents().isArray()) {
            // Solo aplicar si la campaña no tiene componentes
            if (campaign.getMessageTemplate() == null || campaign.getMessageTemplate().isNull()) {
                campaign.setMessageTemplate(catalog.getComponents());
            }
        }
        return campaign;
    }

    /**
     * Converts each catalog row into a TemplateData.Template in list order, using the catalog's
     * metaId as the template id. The quality score is wrapped only when present, and components
     * are copied into a list only when stored as an array; otherwise those fields stay unset.
     */
    public static TemplateData mapToTemplateData(java.util.List<com.lanvedor.campaign.entity.TemplateCatalog> list) {
        TemplateData td = new TemplateData();
        td.setData(list.stream().map(tc -> {
            TemplateData.Template t = new TemplateData.Template();
            t.setName(tc.getName());
            t.setId(tc.getMetaId());
            t.setStatus(tc.getStatus());
            t.setCategory(tc.getCategory());
            t.setLanguage(tc.getLanguage());

            // Mapear QualityScore si existe
            if (tc.getQualityScore() != null) {
                TemplateData.QualityScore qs = new TemplateData.QualityScore();
                qs.setScore(tc.getQualityScore());
                t.setQuality_score(qs);
            }

            if (tc.getComponents() != null && tc.getComponents().isArray()) {
                java.util.List<JsonNode> componentsList = new java.util.ArrayList<>();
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
     * When the template has HEADER text placeholders but the given components carry no
     * header parameters, moves the leading BODY parameters into a new HEADER component.
     */
    public static JsonNode alignHeaderComponents(JsonNode components, JsonNode templateComponents) {
        if (components == null || !components.isArray() || templateComponents == null || !templateComponents.isArray()) {
            return components;
        }

        // 1. Check if Template expects Header Text Variables
        int headerVarCount = 0;
        for (JsonNode comp : templateComponents) {
            if ("HEADER".equalsIgnoreCase(comp.path("type").asText()) && "TEXT".equalsIgnoreCase(comp.path("format").asText())) {
                String text = comp.path("text").asText("");
                // Counts every match, so 'X {{1}} Y {{1}}' counts two, unlike
                // countPlaceholdersInText, which takes the highest index.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{\\d+\\}\\}").matcher(text);
                while (m.find()) headerVarCount++;
                break;
            }
        }

        if (headerVarCount == 0) return components;

        // 2. Check if Header is missing or empty in provided components
        boolean headerPresent = false;
        for (JsonNode comp : components) {
            if ("header".equalsIgnoreCase(comp.path("type").asText())) {
                JsonNode params = comp.path("parameters");
                if (params.isArray() && params.size() > 0) {
                    headerPresent = true;
                    break;
                }
            }
        }
        if (headerPresent) return components;

        // 3. Find the BODY component that might have flat/shifted parameters
        ArrayNode bodyParams = null;
        // Stops at the first body component; if its parameters are not an array, bodyParams stays
        // null and the input is returned.
        for (JsonNode comp : components) {
            if ("body".equalsIgnoreCase(comp.path("type").asText())) {
                JsonNode params = comp.path("parameters");
                if (params.isArray()) {
                    bodyParams = (ArrayNode) params;
                }
                break;
            }
        }

        if (bodyParams == null || bodyParams.size() < headerVarCount) {
            return components;
        }

        // 4. Reconstruct the components array
        ArrayNode result = objectMapper.createArrayNode();
        
        // New HEADER
        ObjectNode headerComp = objectMapper.createObjectNode();
        headerComp.put("type", "header");
        ArrayNode headerParams = headerComp.putArray("parameters");
        for (int i = 0; i < headerVarCount; i++) {
            headerParams.add(bodyParams.get(i));
        }
        result.add(headerComp);

        // New BODY (with the remaining params)
        ObjectNode newBody = objectMapper.createObjectNode();
        newBody.put("type", "body");
        ArrayNode newBodyParams = newBody.putArray("parameters");
        for (int i = headerVarCount; i < bodyParams.size(); i++) {
            newBodyParams.add(bodyParams.get(i));
        }
        result.add(newBody);

        // Add other non-header, non-body components from original
        for (JsonNode comp : components) {
            String type = comp.path("type").asText();
            if (!"header".equalsIgnoreCase(type) && !"body".equalsIgnoreCase(type)) {
                result.add(comp);
            }
        }

        return result;
    }

    /**
     * Removes components without parameters, except buttons and headers that
     * carry a parameters field.
     */
    public static JsonNode filterEmptyComponents(JsonNode components) {
        // Returns a new array and does not change the input; a null or non-array input is returned
        // as is. For example, a body with an empty parameters array is removed, while a button
        // with none and a header with an empty parameters array are kept.
        if (components == null || !components.isArray()) return components;
        
        ArrayNode filtered = objectMapper.createArrayNode();
        for (JsonNode node : components) {
            // 1. Keep any component with non-empty parameters
            String type = node.path("type").asText();
            if (node.has("parameters") && node.get("parameters").isArray() && node.get("parameters").size() > 0) {
                filtered.add(node);
                continue;
            }
            // 2. Buttons are always kept
            if ("BUTTON".equalsIgnoreCase(type)) {
                filtered.add(node);
                continue;
            }
            
            // 3. Headers are kept if they have a parameters field, even an empty one
             if ("HEADER".equalsIgnoreCase(type) && node.has("parameters")) {
                 filtered.add(node);
             }
        }
        return filtered;
    }

    /**
     * Returns the first component whose type is header in any letter case, assuming it is an
     * object. Otherwise it appends a new header object at the end of root, where it lands after
     * any body already present. Callers then add to or clear its parameters.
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
