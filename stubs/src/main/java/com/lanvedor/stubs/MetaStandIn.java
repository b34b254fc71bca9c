// Stand-in for the Meta Graph / WhatsApp Cloud API, not the real service. Keeps what it is sent in memory.
// Paths may carry a Graph version segment (/v21.0/...), which is ignored; it is kept in paging.next links.
// Every Graph call needs a token (Authorization: Bearer|OAuth <t>, or ?access_token=); none -> 401 code 190.
// Any non-blank token is accepted, "null" included. Graph answers carry only the fields asked for
// in ?fields= (plus id), or a short default list, like Graph itself.
//   GET    /{waba}/phone_numbers             phones of the WABA (seeded, else one made up: id "<waba>1", CONNECTED, GREEN, TIER_1K)
//   GET    /app                              {"id": app id derived from the token}
//   GET    /{waba}/message_templates         list, ?limit (25) &after cursor, paging.next while more remain  (MetaTemplates)
//   POST   /{waba}/message_templates         create: answered PENDING; every later read (list or GET /{id}) shows it APPROVED
//   POST   /{templateId}                     update (category, components); back to PENDING until the next read
//   DELETE /{waba}/message_templates?name=N  delete every language of N
//   GET    /{waba}?fields=conversation_analytics.start(S).end(E).granularity(DAILY)...   conversations opened by
//          the messages sent from the WABA's phones: one per recipient and category per 24 h; the category is the
//          template's (MARKETING when the template is unknown here), SERVICE for non-template messages
//   POST   /{phoneId}/messages               -> {"messages":[{"id":"wamid.<uuid>"}]}, a new wamid per send
//   POST   /{appId}/uploads?file_length&file_type&access_token  -> {"id":"upload:<hex>"};  POST /upload:<hex> (bytes) -> {"h": handle}
//   POST   /{waba}/flows, POST /{flow}/assets, GET /{flow}, POST /{flow}/publish|deprecate, DELETE /{flow},
//   GET    /{waba}/flows                                                                                     (MetaFlows)
// Refusal rule for sends (HTTP 400, Graph error body): the recipient's digits ending in
//   0000 -> code 131026 "Message undeliverable";  1048 -> code 131048 (spam rate limit);  1056 -> code 131056 (pair rate limit).
// Test helpers (no token needed):
//   GET /_stub/requests[?path=part&method=M]   every request that reached it: at, method, path (with query), headers, body, json
//   DELETE /_stub/requests                     forget them;   POST /_stub/reset   forget everything except seeded phones
//   GET /_stub/messages                        sends accepted (wamid, phone_id, to, type, template, language, timestamp)
//   POST /_stub/phone_numbers {"waba_id","id","display_phone_number","verified_name","status","quality_rating","messaging_limit_tier"}
//   POST /_stub/webhook-receiver, POST /_stub/receiver/**   a marketing webhook receiver: records and answers {"received":true}
//   GET /_stub/received                        what the receiver got (path, headers, body, json)
//   GET /_stub/flows/{id}/preview              the flow JSON last uploaded (the preview_url handed out)
package com.lanvedor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an in-memory imitation of the Graph API over HTTP. handle strips a version prefix and a
 * trailing slash and records the request, skipping helper reads. It sends /_stub/ paths to the
 * test helpers, and any other path needs a token before graph routes it by its first segment and
 * edge, passing template and flow calls to MetaTemplates and MetaFlows. A GraphError thrown by
 * stub or graph becomes Graph's error body and status. Templates and flows draw their ids from the
 * same counter.
 */
final class MetaStandIn {

    /** A Graph error, written as {"error":{...}}. */
    static final class GraphError extends RuntimeException {
        final int status;
        final int code;
        final Integer subcode;
        final String details;

        GraphError(int status, int code, Integer subcode, String message, String details) {
            super(message);
            this.status = status;
            this.code = code;
            this.subcode = subcode;
            this.details = details;
        }

        static GraphError param(String details) {
            return new GraphError(400, 100, null, "(#100) Invalid parameter", details);
        }

        static GraphError noObject(String id) {
            return new GraphError(400, 100, 33, "Unsupported request. Object with ID '" + id
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.",
                    null);
        }
    }

    private static final Pattern VERSION = Pattern.compile("^/v\\d+(\\.\\d+)?(?=/|$)");

    // Ids go on from the start time (in ms), so a restarted stand-in never hands out an id it gave
    // before: the service's database keeps the ids of earlier runs, as with Meta's own ids.
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis() * 1000);
    private final List<ObjectNode> requests = new ArrayList<>();
    private final List<ObjectNode> received = new ArrayList<>();
    private final List<ObjectNode> messages = new ArrayList<>();
    private final Map<String, Map<String, ObjectNode>> phonesByWaba = new LinkedHashMap<>();
    private final Map<String, ObjectNode> uploads = new ConcurrentHashMap<>();
    private final MetaTemplates templates = new MetaTemplates(this::nextId);
    private final MetaFlows flows = new MetaFlows(this::nextId);

    MetaStandIn(String seedWaba, String seedPhone, String seedDisplay) {
        if (seedWaba != null && !seedWaba.isBlank() && seedPhone != null && !seedPhone.isBlank()) {
            ObjectNode p = Web.obj();
            p.put("waba_id", seedWaba);
            p.put("id", seedPhone);
            p.put("display_phone_number", seedDisplay);
            putPhone(p);
        }
    }

    void start(int port) throws Exception {
        Web.start("localhost", port, this::handle);
    }

    String nextId() {
        return String.valueOf(seq.incrementAndGet());
    }

    private void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getPath();
        Matcher v = VERSION.matcher(rawPath);
        String prefix = v.find() ? v.group() : "";
        String path = rawPath.substring(prefix.length());
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        byte[] body = Web.body(ex);
        boolean helperRead = path.startsWith("/_stub/") && !"POST".equals(method);
        if (!helperRead) {
            record(requests, ex, body);
        }
        try {
            if (path.startsWith("/_stub/")) {
                stub(ex, method, path, body);
                return;
            }
            String token = token(ex);
            if (token == null) {
                throw new GraphError(401, 190, null, "An active access token must be used to query information.", null);
            }
            Object answer = graph(ex, method, prefix, path.substring(1).split("/"), body, token);
            Web.json(ex, 200, answer);
        } catch (GraphError e) {
            ObjectNode err = Web.obj();
            ObjectNode inner = err.putObject("error");
            inner.put("message", e.getMessage());
            inner.put("type", "OAuthException");
            inner.put("code", e.code);
            if (e.subcode != null) {
                inner.put("error_subcode", e.subcode);
            }
            if (e.details != null) {
                inner.putObject("error_data").put("messaging_product", "whatsapp").put("details", e.details);
            }
            inner.put("fbtrace_id", "A" + UUID.randomUUID().toString().replace("-", "").substring(0, 20));
            Web.json(ex, e.status, err);
        }
    }

    private Object graph(HttpExchange ex, String method, String prefix, String[] seg, byte[] body, String token) {
        Map<String, String> q = Web.query(ex);
        String base = Web.origin(ex) + prefix;
        String first = seg[0];
        if (seg.length == 1) {
            if ("app".equals(first) && "GET".equals(method)) {
                return Web.obj().put("id", appIdFor(token));
            }
            if (first.startsWith("upload:")) {
                return upload(first, method, ex, body);
            }
            if ("GET".equals(method) && q.getOrDefault("fields", "").startsWith("conversation_analytics")) {
                return analytics(first, q.get("fields"));
            }
            if (templates.has(first)) {
                return switch (method) {
                    case "GET" -> templates.get(first, q.get("fields"));
                    case "POST" -> templates.update(first, json(body));
                    default -> throw GraphError.noObject(first);
                };
            }
            if (flows.has(first)) {
                return switch (method) {
                    case "GET" -> flows.get(first, q.get("fields"), Web.origin(ex));
                    case "DELETE" -> flows.delete(first);
                    default -> throw GraphError.noObject(first);
                };
            }
            throw GraphError.noObject(first);
        }
        String edge = seg[1];
        return switch (method + " " + edge) {
            case "GET phone_numbers" -> phones(first, q.get("fields"));
            case "POST messages" -> send(first, json(body));
            case "POST uploads" -> openUpload(first, q);
            case "GET message_templates" -> templates.list(first, q, base + "/" + first + "/message_templates", ex.getRequestURI().getRawQuery());
            case "POST message_templates" -> templates.create(first, json(body));
            // Only name is passed on, so an hsm_id query parameter is ignored and every language
            // of the name is deleted. Meta, given hsm_id together with name, deletes just that one
            // template.
            case "DELETE message_templates" -> templates.delete(first, q.get("name"));
            case "GET flows" -> flows.list(first, q, base + "/" + first + "/flows", ex.getRequestURI().getRawQuery());
            case "POST flows" -> flows.create(first, json(body));
            case "POST assets" -> flows.upload(first, ex.getRequestHeaders().getFirst("Content-Type"), body);
            case "POST publish" -> flows.publish(first);
            case "POST deprecate" -> flows.deprecate(first);
            default -> throw GraphError.noObject(first + "/" + edge);
        };
    }

    // ---- phones and app ----

    private synchronized ObjectNode putPhone(JsonNode in) {
        String waba = in.path("waba_id").asText("");
        String id = in.path("id").asText("");
        if (waba.isBlank() || id.isBlank()) {
            throw GraphError.param("waba_id and id are required");
        }
        ObjectNode p = phonesByWaba.computeIfAbsent(waba, w -> new LinkedHashMap<>()).computeIfAbsent(id, i -> {
            ObjectNode n = Web.obj();
            n.put("id", i);
            n.put("verified_name", "Stand-in " + waba);
            n.put("display_phone_number", display(i));
            n.put("status", "CONNECTED");
            n.put("quality_rating", "GREEN");
            n.put("messaging_limit_tier", "TIER_1K");
            return n;
        });
        for (String f : List.of("display_phone_number", "verified_name", "status", "quality_rating", "messaging_limit_tier")) {
            if (in.hasNonNull(f) && !in.get(f).asText().isBlank()) {
                p.put(f, in.get(f).asText());
            }
        }
        return p;
    }

    private static String display(String id) {
        String d = id.replaceAll("\\D", "");
        d = d.length() >= 7 ? d.substring(d.length() - 7) : String.format("%7s", d).replace(' ', '0');
        return "+1 555-" + d.substring(0, 3) + "-" + d.substring(3);
    }

    private synchronized Object phones(String waba, String fields) {
        if (!phonesByWaba.containsKey(waba)) {
            ObjectNode made = Web.obj();
            made.put("waba_id", waba);
            made.put("id", waba + "1");
            putPhone(made);
        }
        ObjectNode out = Web.obj();
        ArrayNode data = out.putArray("data");
        for (ObjectNode p : phonesByWaba.get(waba).values()) {
            data.add(select(p, fields, List.of("verified_name", "display_phone_number", "quality_rating")));
        }
        return out;
    }

    private synchronized String wabaOf(String phoneId) {
        for (var e : phonesByWaba.entrySet()) {
            if (e.getValue().containsKey(phoneId)) {
                return e.getKey();
            }
        }
        return null;
    }

    static String appIdFor(String token) {
        return String.valueOf(1_000_000_000_000L + (token.hashCode() & 0x7fffffffL));
    }

    // ---- messages ----

    private Object send(String phoneId, JsonNode req) {
        if (!"whatsapp".equals(req.path("messaging_product").asText())) {
            throw GraphError.param("The parameter messaging_product is required and must be whatsapp.");
        }
        String to = req.path("to").asText("");
        if (to.isBlank()) {
            throw GraphError.param("The parameter to is required.");
        }
        String type = req.path("type").asText("text");
        JsonNode tpl = req.path("template");
        if ("template".equals(type)) {
            if (tpl.path("name").asText("").isBlank()) {
                throw GraphError.param("The parameter template['name'] is required.");
            }
            if (tpl.path("language").path("code").asText("").isBlank()) {
                throw GraphError.param("The parameter template['language']['code'] is required.");
            }
        } else if (!req.has(type)) {
            throw GraphError.param("The parameter " + type + " is required for messages of type " + type + ".");
        }
        String digits = to.replaceAll("\\D", "");
        if (digits.endsWith("0000")) {
            throw new GraphError(400, 131026, null, "Message undeliverable",
                    "Message Undeliverable: the recipient " + to + " cannot receive this message.");
        }
        if (digits.endsWith("1048")) {
            throw new GraphError(400, 131048, null, "Spam rate limit hit",
                    "Message failed to send because there are restrictions on how many messages can be sent from this phone number.");
        }
        if (digits.endsWith("1056")) {
            throw new GraphError(400, 131056, null, "(Business Account, Consumer Account) pair rate limit hit",
                    "Too many messages sent from the sender phone number to the same recipient phone number in a short period of time.");
        }
        String wamid = "wamid." + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        ObjectNode m = Web.obj();
        m.put("wamid", wamid);
        m.put("phone_id", phoneId);
        m.put("to", digits);
        m.put("type", type);
        if ("template".equals(type)) {
            m.put("template", tpl.path("name").asText());
            m.put("language", tpl.path("language").path("code").asText());
        }
        m.put("timestamp", Instant.now().getEpochSecond());
        synchronized (messages) {
            messages.add(m);
        }
        ObjectNode out = Web.obj();
        out.put("messaging_product", "whatsapp");
        out.putArray("contacts").addObject().put("input", to).put("wa_id", digits);
        out.putArray("messages").addObject().put("id", wamid);
        return out;
    }

    // ---- resumable uploads ----

    private Object openUpload(String appId, Map<String, String> q) {
        long length;
        try {
            length = Long.parseLong(q.getOrDefault("file_length", ""));
        } catch (NumberFormatException e) {
            throw GraphError.param("file_length must be a positive integer");
        }
        String type = q.getOrDefault("file_type", "");
        if (length <= 0 || type.isBlank()) {
            throw GraphError.param("file_length (> 0) and file_type are required");
        }
        String id = "upload:" + UUID.randomUUID().toString().replace("-", "");
        ObjectNode s = Web.obj();
        s.put("app_id", appId);
        s.put("file_length", length);
        s.put("file_type", type);
        s.put("file_offset", 0);
        uploads.put(id, s);
        return Web.obj().put("id", id);
    }

    private Object upload(String id, String method, HttpExchange ex, byte[] body) {
        ObjectNode s = uploads.get(id);
        if (s == null) {
            throw GraphError.noObject(id);
        }
        if ("GET".equals(method)) {
            return Web.obj().put("id", id).put("file_offset", s.get("file_offset").asLong());
        }
        long offset = Long.parseLong(java.util.Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("file_offset"), "0"));
        if (offset != s.get("file_offset").asLong()) {
            throw GraphError.param("file_offset " + offset + " does not match the bytes received so far ("
                    + s.get("file_offset").asLong() + ")");
        }
        long total = offset + body.length;
        if (total > s.get("file_length").asLong()) {
            throw GraphError.param("more bytes than the declared file_length " + s.get("file_length").asLong());
        }
        s.put("file_offset", total);
        if (total < s.get("file_length").asLong()) {
            return Web.obj().put("id", id).put("file_offset", total);
        }
        String handle = "4::" + b64(s.get("file_type").asText()) + ":" + b64(UUID.randomUUID().toString()) + ":" + id.substring(7);
        s.put("h", handle);
        return Web.obj().put("h", handle);
    }

    private static String b64(String s) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---- conversation analytics (older ApiWhatsApp) ----

    private Object analytics(String waba, String fields) {
        long start = longArg(fields, "start", 0);
        long end = longArg(fields, "end", Long.MAX_VALUE);
        String granularity = strArg(fields, "granularity", "DAILY");
        long bucket = switch (granularity) {
            case "HALF_HOUR" -> 1800;
            case "MONTHLY" -> 30L * 86400;
            default -> 86400;
        };
        List<ObjectNode> sent;
        synchronized (messages) {
            sent = new ArrayList<>(messages);
        }
        Map<String, Long> openUntil = new HashMap<>();
        Map<Long, Map<String, Integer>> counts = new TreeMap<>();
        for (ObjectNode m : sent) {
            long ts = m.get("timestamp").asLong();
            if (ts < start || ts >= end || !waba.equals(wabaOf(m.get("phone_id").asText()))) {
                continue;
            }
            String category = "template".equals(m.get("type").asText())
                    ? java.util.Objects.requireNonNullElse(templates.categoryOf(waba, m.get("template").asText()), "MARKETING")
                    : "SERVICE";
            String key = m.get("to").asText() + "|" + category;
            if (openUntil.getOrDefault(key, Long.MIN_VALUE) > ts) {
                continue;
            }
            openUntil.put(key, ts + 86400);
            long b = start + ((ts - start) / bucket) * bucket;
            counts.computeIfAbsent(b, k -> new TreeMap<>()).merge(category, 1, Integer::sum);
        }
        ObjectNode out = Web.obj();
        ArrayNode points = out.putObject("conversation_analytics").putArray("data").addObject().putArray("data_points");
        counts.forEach((b, byCategory) -> byCategory.forEach((category, n) ->
                points.addObject().put("conversation_category", category).put("conversation", n)));
        return out;
    }

    private static long longArg(String fields, String name, long dflt) {
        Matcher m = Pattern.compile("\\b" + name + "\\((\\d+)\\)").matcher(fields);
        return m.find() ? Long.parseLong(m.group(1)) : dflt;
    }

    private static String strArg(String fields, String name, String dflt) {
        Matcher m = Pattern.compile("\\b" + name + "\\(([A-Z_]+)\\)").matcher(fields);
        return m.find() ? m.group(1) : dflt;
    }

    // ---- test helpers ----

    private void stub(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        if ("POST".equals(method) && (path.equals("/_stub/webhook-receiver") || path.startsWith("/_stub/receiver/"))) {
            record(received, ex, body);
            Web.json(ex, 200, Web.obj().put("received", true));
            return;
        }
        Map<String, String> q = Web.query(ex);
        switch (method + " " + path) {
            case "GET /_stub/requests" -> Web.json(ex, 200, filtered(requests, q));
            case "DELETE /_stub/requests" -> {
                synchronized (requests) {
                    requests.clear();
                }
                Web.json(ex, 200, Web.obj().put("success", true));
            }
            case "GET /_stub/received" -> Web.json(ex, 200, filtered(received, q));
            case "GET /_stub/messages" -> {
                synchronized (messages) {
                    Web.json(ex, 200, messages);
                }
            }
            case "POST /_stub/phone_numbers" -> Web.json(ex, 200, putPhone(json(body)));
            case "POST /_stub/reset" -> {
                synchronized (requests) {
                    requests.clear();
                }
                synchronized (received) {
                    received.clear();
                }
                synchronized (messages) {
                    messages.clear();
                }
                uploads.clear();
                templates.clear();
                flows.clear();
                Web.json(ex, 200, Web.obj().put("success", true));
            }
            default -> {
                Matcher m = Pattern.compile("^/_stub/flows/([^/]+)/preview$").matcher(path);
                JsonNode flowJson = m.find() ? flows.json(m.group(1)) : null;
                if (flowJson != null) {
                    Web.json(ex, 200, flowJson);
                } else {
                    Web.json(ex, 404, Web.obj().put("error", "no such stand-in helper: " + method + " " + path));
                }
            }
        }
    }

    private static List<ObjectNode> filtered(List<ObjectNode> list, Map<String, String> q) {
        synchronized (list) {
            return list.stream()
                    .filter(r -> !q.containsKey("path") || r.get("path").asText().contains(q.get("path")))
                    .filter(r -> !q.containsKey("method") || r.get("method").asText().equalsIgnoreCase(q.get("method")))
                    .toList();
        }
    }

    private static void record(List<ObjectNode> into, HttpExchange ex, byte[] body) {
        ObjectNode r = Web.obj();
        r.put("at", Instant.now().toString());
        r.put("method", ex.getRequestMethod());
        r.put("path", ex.getRequestURI().toString());
        ObjectNode headers = r.putObject("headers");
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
        String type = java.util.Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.startsWith("application/octet-stream") || type.startsWith("image/") || type.startsWith("video/")) {
            r.put("body", "<" + body.length + " bytes>");
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            r.put("body", text);
            try {
                if (!text.isBlank()) {
                    r.set("json", Web.JSON.readTree(text));
                }
            } catch (Exception notJson) {
                // body kept as text only
            }
        }
        synchronized (into) {
            into.add(r);
        }
    }

    // ---- shared ----

    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String t = null;
        if (auth != null && auth.contains(" ")) {
            t = auth.substring(auth.indexOf(' ') + 1).trim();
        }
        if (t == null || t.isEmpty()) {
            t = Web.query(ex).get("access_token");
        }
        return t == null || t.isBlank() ? null : t;
    }

    static JsonNode json(byte[] body) {
        try {
            JsonNode n = body.length == 0 ? Web.obj() : Web.JSON.readTree(body);
            if (!n.isObject()) {
                throw GraphError.param("the request body must be a JSON object");
            }
            return n;
        } catch (java.io.IOException e) {
            throw GraphError.param("the request body is not valid JSON: " + e.getMessage());
        }
    }

    /** One page of a list edge: ?limit (default 25) and ?after (cursor); paging.next only while more remain. */
    static ObjectNode page(List<ObjectNode> items, Map<String, String> q, String url, String rawQuery, List<String> defaults) {
        int limit;
        int offset = 0;
        try {
            limit = Math.max(1, Integer.parseInt(q.getOrDefault("limit", "25")));
            if (q.containsKey("after")) {
                String c = new String(java.util.Base64.getUrlDecoder().decode(q.get("after")), StandardCharsets.UTF_8);
                offset = Integer.parseInt(c.substring(c.indexOf(':') + 1));
            }
        } catch (RuntimeException e) {
            throw GraphError.param("limit must be a number and after a cursor from paging.next");
        }
        ObjectNode out = Web.obj();
        ArrayNode data = out.putArray("data");
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            data.add(select(items.get(i), q.get("fields"), defaults));
        }
        if (offset + limit < items.size()) {
            StringBuilder next = new StringBuilder(url).append('?');
            for (String part : (rawQuery == null ? "" : rawQuery).split("&")) {
                if (!part.isEmpty() && !part.startsWith("after=")) {
                    next.append(part).append('&');
                }
            }
            next.append("after=").append(b64("offset:" + (offset + limit)));
            // Only paging.next is given, and its cursor is a plain offset. Graph's cursor-based
            // list answers also carry paging.cursors (before, after) and, past the first page,
            // paging.previous, so a client that reads those finds nothing here.
            out.putObject("paging").put("next", next.toString());
        }
        return out;
    }

    /** The node cut down to the requested top-level fields (plus id), or to the defaults (plus id). */
    static ObjectNode select(ObjectNode full, String fields, List<String> defaults) {
        List<String> wanted = new ArrayList<>();
        wanted.add("id");
        if (fields == null || fields.isBlank()) {
            wanted.addAll(defaults);
        } else {
            // Nested selections in braces and dotted modifiers such as .limit(n) are cut away, and
            // the whole top-level value is copied. Graph instead expands and trims nested fields
            // as they are asked for.
            for (String f : fields.replaceAll("\\{[^}]*}", "").split(",")) {
                wanted.add(f.replaceAll("\\..*$", "").trim());
            }
        }
        ObjectNode out = Web.obj();
        for (String f : wanted) {
            if (full.hasNonNull(f) && !out.has(f)) {
                out.set(f, full.get(f));
            }
        }
        return out;
    }
}
