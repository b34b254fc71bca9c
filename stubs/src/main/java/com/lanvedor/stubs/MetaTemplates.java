// Stand-in for the message templates of a WhatsApp Business Account (Meta Graph API), not the real service.
// In memory, per WABA. Rules it applies (as Meta does, in short):
// - create: name ^[a-z0-9_]{1,512}$, category MARKETING|UTILITY|AUTHENTICATION, language required,
//   components a non-empty array with a BODY that has text (not needed for AUTHENTICATION), body {{n}}
//   variables need example.body_text, a media HEADER (IMAGE|VIDEO|DOCUMENT) needs example.header_handle,
//   name + language unique in the WABA. Answer {"id","status":"PENDING","category"}.
// - review: a PENDING template becomes APPROVED on the next read of it (list or GET /{id}).
// - update (POST /{id}): category and/or components; it goes back to PENDING until the next read.
// - delete (DELETE /{waba}/message_templates?name=): every language of that name; none -> 400.
package com.lanvedor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.stubs.MetaStandIn.GraphError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MetaTemplates {

    private static final List<String> DEFAULT_FIELDS = List.of("name", "status", "category", "language", "components");
    private static final Set<String> CATEGORIES = Set.of("MARKETING", "UTILITY", "AUTHENTICATION");
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*(\\w+)\\s*}}");

    private final Supplier<String> ids;
    private final Map<String, List<ObjectNode>> byWaba = new LinkedHashMap<>();
    private final Map<String, String> wabaOf = new HashMap<>();

    MetaTemplates(Supplier<String> ids) {
        this.ids = ids;
    }

    synchronized boolean has(String id) {
        return wabaOf.containsKey(id);
    }

    synchronized void clear() {
        byWaba.clear();
        wabaOf.clear();
    }

    synchronized String categoryOf(String waba, String name) {
        for (ObjectNode t : byWaba.getOrDefault(waba, List.of())) {
            if (t.get("name").asText().equals(name)) {
                return t.get("category").asText();
            }
        }
        return null;
    }

    synchronized ObjectNode list(String waba, Map<String, String> q, String url, String rawQuery) {
        List<ObjectNode> all = new ArrayList<>();
        for (ObjectNode t : byWaba.getOrDefault(waba, List.of())) {
            review(t);
            if (matches(t, q, "name") && matches(t, q, "status") && matches(t, q, "category") && matches(t, q, "language")) {
                all.add(t);
            }
        }
        return MetaStandIn.page(all, q, url, rawQuery, DEFAULT_FIELDS);
    }

    private static boolean matches(ObjectNode t, Map<String, String> q, String field) {
        return !q.containsKey(field) || t.get(field).asText().equalsIgnoreCase(q.get(field));
    }

    synchronized ObjectNode get(String id, String fields) {
        ObjectNode t = find(id);
        review(t);
        return MetaStandIn.select(t, fields, DEFAULT_FIELDS);
    }

    synchronized ObjectNode create(String waba, JsonNode req) {
        String name = req.path("name").asText("");
        if (!name.matches("[a-z0-9_]{1,512}")) {
            throw GraphError.param("Template name '" + name + "' may only hold lower-case letters, digits and underscores.");
        }
        String language = req.path("language").asText("");
        // Any non-blank language code is accepted here, while Meta rejects language codes it does
        // not support.
        if (language.isBlank()) {
            throw GraphError.param("The parameter language is required.");
        }
        String category = checkCategory(req.path("category").asText(""));
        checkComponents(req.get("components"), category);
        for (ObjectNode t : byWaba.getOrDefault(waba, List.of())) {
            if (t.get("name").asText().equals(name) && t.get("language").asText().equals(language)) {
                throw new GraphError(400, 100, 2388024, "Invalid parameter",
                        "Content in this language already exists for the template " + name + " (" + language + ").");
            }
        }
        ObjectNode t = Web.obj();
        t.put("id", ids.get());
        t.put("name", name);
        t.put("status", "PENDING");
        t.put("category", category);
        t.put("language", language);
        t.putObject("quality_score").put("score", "UNKNOWN");
        t.set("components", req.get("components").deepCopy());
        byWaba.computeIfAbsent(waba, w -> new ArrayList<>()).add(t);
        wabaOf.put(t.get("id").asText(), waba);
        ObjectNode out = Web.obj();
        out.put("id", t.get("id").asText());
        out.put("status", "PENDING");
        out.put("category", category);
        return out;
    }

    synchronized ObjectNode update(String id, JsonNode req) {
        ObjectNode t = find(id);
        if (!req.has("category") && !req.has("components")) {
            throw GraphError.param("Nothing to update: send category and/or components.");
        }
        String category = req.has("category") ? checkCategory(req.get("category").asText()) : t.get("category").asText();
        if (req.has("components")) {
            checkComponents(req.get("components"), category);
            t.set("components", req.get("components").deepCopy());
        }
        t.put("category", category);
        t.put("status", "PENDING");
        return Web.obj().put("success", true);
    }

    synchronized ObjectNode delete(String waba, String name) {
        if (name == null || name.isBlank()) {
            throw GraphError.param("The parameter name is required.");
        }
        List<ObjectNode> list = byWaba.getOrDefault(waba, new ArrayList<>());
        boolean removed = list.removeIf(t -> {
            boolean hit = t.get("name").asText().equals(name);
            if (hit) {
                wabaOf.remove(t.get("id").asText());
            }
            return hit;
        });
        if (!removed) {
            throw GraphError.param("Message template \"" + name + "\" was not found in this WhatsApp Business Account.");
        }
        return Web.obj().put("success", true);
    }

    private ObjectNode find(String id) {
        for (ObjectNode t : byWaba.getOrDefault(wabaOf.get(id), List.of())) {
            if (t.get("id").asText().equals(id)) {
                return t;
            }
        }
        throw GraphError.noObject(id);
    }

    /**
     * A template here only ever moves from PENDING to APPROVED and is never set to REJECTED,
     * unlike Meta, whose review can reject a template.
     */
    private static void review(ObjectNode t) {
        if ("PENDING".equals(t.get("status").asText())) {
            t.put("status", "APPROVED");
        }
    }

    private static String checkCategory(String category) {
        String c = category.toUpperCase();
        if (!CATEGORIES.contains(c)) {
            throw GraphError.param("category must be one of " + CATEGORIES + ", not '" + category + "'.");
        }
        return c;
    }

    private static void checkComponents(JsonNode components, String category) {
        if (components == null || !components.isArray() || components.isEmpty()) {
            throw GraphError.param("The parameter components is required and must be a non-empty array.");
        }
        boolean body = false;
        for (JsonNode c : components) {
            String type = c.path("type").asText("").toUpperCase();
            if ("BODY".equals(type)) {
                String text = c.path("text").asText("");
                body = !text.isBlank();
                int vars = countVariables(text);
                JsonNode examples = c.path("example").path("body_text").path(0);
                if (vars > 0 && (!examples.isArray() || examples.size() < vars)) {
                    throw new GraphError(400, 100, 2388043, "Invalid parameter",
                            "The body has " + vars + " variable(s) but example.body_text gives "
                                    + (examples.isArray() ? examples.size() : 0) + " sample(s).");
                }
            }
            if ("HEADER".equals(type) && Set.of("IMAGE", "VIDEO", "DOCUMENT").contains(c.path("format").asText("").toUpperCase())) {
                JsonNode handles = c.path("example").path("header_handle");
                if (!handles.isArray() || handles.isEmpty() || handles.get(0).asText("").isBlank()) {
                    throw GraphError.param("A " + c.path("format").asText() + " header needs example.header_handle.");
                }
            }
        }
        if (!body && !"AUTHENTICATION".equals(category)) {
            throw GraphError.param("A BODY component with text is required.");
        }
    }

    private static int countVariables(String text) {
        Set<String> names = new java.util.HashSet<>();
        Matcher m = VARIABLE.matcher(text);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names.size();
    }
}
