// Stand-in for WhatsApp Flows of a WhatsApp Business Account (Meta Graph API), not the real service.
// In memory. Lifecycle as Meta's: DRAFT -> PUBLISHED -> DEPRECATED.
// - create POST /{waba}/flows {name, categories[]} -> {"id"}; categories from Meta's list.
// - POST /{flow}/assets multipart (asset_type=FLOW_JSON, file=flow.json): only while DRAFT; the JSON is
//   checked: an object with "version" and a non-empty "screens" array whose items have "id" and "layout";
//   each miss is one item of validation_errors. Answer {"success":true,"validation_errors":[...]}.
// - GET /{flow}: fields as asked (validation_errors, json_version, data_api_version, preview{preview_url,expires_at}).
// - publish: needs a DRAFT with a flow JSON and no validation errors (else 400, code 139002);
//   deprecate: needs PUBLISHED; delete: only a DRAFT can be deleted (as on Meta).
// - list GET /{waba}/flows: paging like templates; empty validation_errors are left out of list items.
package com.lanvedor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.stubs.MetaStandIn.GraphError;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Keeps WhatsApp flows in memory. create adds a DRAFT entry and notes its WABA. upload reads a
 * multipart body and stores the parsed flow JSON along with its validation errors. publish,
 * deprecate and delete then move or remove an entry according to its status. Ids come from the
 * supplier the caller hands in, and the package-level methods that touch the three maps are
 * synchronized on the instance, so flows, wabaOf and jsonOf stay in step.
 */
final class MetaFlows {

    private static final Set<String> CATEGORIES = Set.of("SIGN_UP", "SIGN_IN", "APPOINTMENT_BOOKING", "LEAD_GENERATION",
            "CONTACT_US", "CUSTOMER_SUPPORT", "SURVEY", "OTHER");
    private static final List<String> DEFAULT_FIELDS = List.of("name", "status", "categories", "validation_errors");

    private final Supplier<String> ids;
    private final Map<String, ObjectNode> flows = new LinkedHashMap<>();
    private final Map<String, String> wabaOf = new HashMap<>();
    private final Map<String, JsonNode> jsonOf = new HashMap<>();

    MetaFlows(Supplier<String> ids) {
        this.ids = ids;
    }

    synchronized boolean has(String id) {
        return flows.containsKey(id);
    }

    synchronized JsonNode json(String id) {
        return jsonOf.get(id);
    }

    synchronized void clear() {
        flows.clear();
        wabaOf.clear();
        jsonOf.clear();
    }

    synchronized ObjectNode create(String waba, JsonNode req) {
        String name = req.path("name").asText("");
        if (name.isBlank()) {
            throw GraphError.param("The parameter name is required.");
        }
        JsonNode categories = req.path("categories");
        if (!categories.isArray() || categories.isEmpty()) {
            throw GraphError.param("The parameter categories is required and must be a non-empty array.");
        }
        for (JsonNode c : categories) {
            if (!CATEGORIES.contains(c.asText())) {
                throw GraphError.param("Unknown flow category '" + c.asText() + "'; valid: " + CATEGORIES);
            }
        }
        ObjectNode f = Web.obj();
        String id = ids.get();
        f.put("id", id);
        f.put("name", name);
        f.put("status", "DRAFT");
        f.set("categories", categories.deepCopy());
        f.putArray("validation_errors");
        flows.put(id, f);
        wabaOf.put(id, waba);
        return Web.obj().put("id", id);
    }

    synchronized ObjectNode upload(String id, String contentType, byte[] body) {
        ObjectNode f = find(id);
        if (!"DRAFT".equals(f.get("status").asText())) {
            throw GraphError.param("The flow is " + f.get("status").asText() + "; only a DRAFT flow takes a new flow JSON.");
        }
        Map<String, byte[]> parts = multipart(contentType, body);
        if (!"FLOW_JSON".equals(text(parts.get("asset_type")))) {
            throw GraphError.param("asset_type must be FLOW_JSON.");
        }
        byte[] file = parts.get("file");
        if (file == null) {
            throw GraphError.param("The file part is required.");
        }
        ArrayNode errors = Web.JSON.createArrayNode();
        JsonNode json = null;
        try {
            json = Web.JSON.readTree(file);
        } catch (java.io.IOException e) {
            error(errors, "INVALID_JSON", "The flow JSON is not valid JSON: " + e.getMessage());
        }
        if (json != null) {
            validate(json, errors);
            jsonOf.put(id, json);
            f.put("json_version", json.path("version").asText(null));
            f.put("data_api_version", json.path("data_api_version").asText(null));
        }
        f.set("validation_errors", errors);
        ObjectNode out = Web.obj();
        out.put("success", true);
        out.set("validation_errors", errors);
        return out;
    }

    /**
     * Checks only that the JSON is an object with a version and with screens that each carry id
     * and layout. Meta checks the flow JSON against its whole schema, so a JSON this stub passes
     * may still come back from Meta with validation errors.
     */
    private static void validate(JsonNode json, ArrayNode errors) {
        if (!json.isObject()) {
            error(errors, "INVALID_PROPERTY_VALUE", "The flow JSON must be an object.");
            return;
        }
        if (!json.hasNonNull("version")) {
            error(errors, "MISSING_REQUIRED_PROPERTY", "The property \"version\" is required.");
        }
        JsonNode screens = json.path("screens");
        if (!screens.isArray() || screens.isEmpty()) {
            error(errors, "MISSING_REQUIRED_PROPERTY", "The property \"screens\" is required and must hold at least one screen.");
            return;
        }
        for (int i = 0; i < screens.size(); i++) {
            for (String p : List.of("id", "layout")) {
                if (!screens.get(i).hasNonNull(p)) {
                    error(errors, "MISSING_REQUIRED_PROPERTY", "The property \"screens[" + i + "]." + p + "\" is required.");
                }
            }
        }
    }

    private static void error(ArrayNode errors, String error, String message) {
        errors.addObject().put("error", error).put("error_type", "FLOW_JSON_ERROR").put("message", message);
    }

    synchronized ObjectNode get(String id, String fields, String origin) {
        ObjectNode f = find(id).deepCopy();
        if (jsonOf.containsKey(id)) {
            f.putObject("preview")
                    .put("preview_url", origin + "/_stub/flows/" + id + "/preview")
                    .put("expires_at", Instant.now().plus(30, ChronoUnit.DAYS).toString());
        }
        return MetaStandIn.select(f, fields, DEFAULT_FIELDS);
    }

    synchronized ObjectNode publish(String id) {
        ObjectNode f = find(id);
        String why = !"DRAFT".equals(f.get("status").asText()) ? "the flow is " + f.get("status").asText()
                : !jsonOf.containsKey(id) ? "no flow JSON has been uploaded"
                : !f.get("validation_errors").isEmpty() ? "the flow JSON has validation errors" : null;
        if (why != null) {
            throw new GraphError(400, 139002, null, "Publishing error", "The flow can't be published: " + why + ".");
        }
        f.put("status", "PUBLISHED");
        return Web.obj().put("success", true);
    }

    synchronized ObjectNode deprecate(String id) {
        ObjectNode f = find(id);
        if (!"PUBLISHED".equals(f.get("status").asText())) {
            throw GraphError.param("Only a PUBLISHED flow can be deprecated; this one is " + f.get("status").asText() + ".");
        }
        f.put("status", "DEPRECATED");
        return Web.obj().put("success", true);
    }

    synchronized ObjectNode delete(String id) {
        ObjectNode f = find(id);
        if (!"DRAFT".equals(f.get("status").asText())) {
            throw GraphError.param("Only a DRAFT flow can be deleted; this one is " + f.get("status").asText() + ".");
        }
        flows.remove(id);
        wabaOf.remove(id);
        jsonOf.remove(id);
        return Web.obj().put("success", true);
    }

    synchronized ObjectNode list(String waba, Map<String, String> q, String url, String rawQuery) {
        List<ObjectNode> all = new ArrayList<>();
        flows.forEach((id, f) -> {
            if (waba.equals(wabaOf.get(id))) {
                ObjectNode item = f.deepCopy();
                if (item.get("validation_errors").isEmpty()) {
                    item.remove("validation_errors");
                }
                all.add(item);
            }
        });
        return MetaStandIn.page(all, q, url, rawQuery, DEFAULT_FIELDS);
    }

    private ObjectNode find(String id) {
        ObjectNode f = flows.get(id);
        if (f == null) {
            throw GraphError.noObject(id);
        }
        return f;
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
    }

    /** multipart/form-data body to part name -> bytes. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = null;
        for (String p : (contentType == null ? "" : contentType).split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw GraphError.param("Expected a multipart/form-data body.");
        }
        Map<String, byte[]> parts = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) {
                continue;
            }
            String headers = part.substring(0, sep);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) {
                continue;
            }
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
