// Stand-in for the OpenAI chat completions API, not the real service (no model: plain word rules).
//   POST /v1/chat/completions  (Authorization: Bearer <any non-blank key>, else 401)
//   -> {"id","object":"chat.completion","created","model","choices":[{"index":0,"message":{"role":"assistant",
//       "content":"<JSON string>"},"finish_reason":"stop"}],"usage":{...}}
// The task is told by the system prompt's marker ([ANALISIS_CATEGORIA] or [OPTIMIZACION_UTILITY], see
// src/main/resources/openai-prompts.json), else by the user message ("Categoría actual..." = optimization).
// The template is read from the user message's HEADER:/BODY:/FOOTER:/VALORES DE VARIABLES: sections.
// Analysis: marketing signals = the words/phrases of SIGNALS found (accents optional) plus "NN%" (with a
//   following "de descuento");
//   any -> MARKETING, confidence 0.70 + 0.08 per signal (max 0.99); none but a code/verification word ->
//   AUTHENTICATION 0.90; else UTILITY 0.97. Risk LOW/MEDIUM/HIGH for 0/1/2+ signals. expectedFields from
//   words such as pedido -> order_id.
// Optimization: the texts with every signal removed; utilityProbability 0.98 when none is left;
//   complianceWarnings for Meta's rules (body starting/ending with a variable, header/footer over 60 chars).
package com.lanvedor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OpenAIStandIn {

    static final String ANALYSIS_MARKER = "[ANALISIS_CATEGORIA]";
    static final String OPTIMIZATION_MARKER = "[OPTIMIZACION_UTILITY]";

    private static final List<String> SIGNALS = List.of("oferta", "ofertas", "descuento", "descuentos", "promo", "promos",
            "promocion", "promociones", "gratis", "rebaja", "rebajas", "exclusivo", "exclusiva", "aprovecha", "regalo",
            "cupon", "ahorra", "liquidacion", "2x1", "black friday", "cyber", "no te lo pierdas", "por tiempo limitado",
            "ultimos dias", "compra ya", "offer", "discount", "sale", "free", "deal");
    private static final List<String> AUTH_WORDS = List.of("codigo", "verificacion", "otp", "contrasena", "password",
            "verification code");
    private static final Map<String, String> FIELD_WORDS = new LinkedHashMap<>();

    static {
        FIELD_WORDS.put("hola", "customer_name");
        FIELD_WORDS.put("pedido", "order_id");
        FIELD_WORDS.put("orden", "order_id");
        FIELD_WORDS.put("entrega", "delivery_date");
        FIELD_WORDS.put("envio", "delivery_date");
        FIELD_WORDS.put("factura", "invoice_number");
        FIELD_WORDS.put("cita", "appointment_date");
        FIELD_WORDS.put("pago", "amount");
        FIELD_WORDS.put("monto", "amount");
        FIELD_WORDS.put("cuenta", "account_number");
    }

    void start(int port) throws Exception {
        Web.start("localhost", port, this::handle);
    }

    private void handle(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
            Web.json(ex, 404, error("Unknown request URL: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            Web.json(ex, 401, error("You didn't provide an API key. You need to provide your API key in an Authorization header using Bearer auth."));
            return;
        }
        JsonNode req;
        try {
            req = Web.JSON.readTree(Web.body(ex));
        } catch (java.io.IOException e) {
            Web.json(ex, 400, error("We could not parse the JSON body of your request."));
            return;
        }
        String system = "";
        String user = "";
        for (JsonNode m : req.path("messages")) {
            if ("system".equals(m.path("role").asText())) {
                system = m.path("content").asText("");
            } else if ("user".equals(m.path("role").asText())) {
                user = m.path("content").asText("");
            }
        }
        if (req.path("model").asText("").isBlank() || user.isBlank()) {
            Web.json(ex, 400, error("'model' and a user message are required."));
            return;
        }
        boolean optimize = system.contains(OPTIMIZATION_MARKER)
                || (!system.contains(ANALYSIS_MARKER) && user.trim().startsWith("Categoría actual"));
        Map<String, String> t = sections(user);
        ObjectNode content = optimize ? optimize(t) : analyze(t);

        String text = Web.JSON.writeValueAsString(content);
        ObjectNode out = Web.obj();
        out.put("id", "chatcmpl-" + UUID.randomUUID().toString().replace("-", ""));
        out.put("object", "chat.completion");
        out.put("created", Instant.now().getEpochSecond());
        out.put("model", req.path("model").asText());
        ObjectNode choice = out.putArray("choices").addObject();
        choice.put("index", 0);
        choice.putObject("message").put("role", "assistant").put("content", text);
        choice.put("finish_reason", "stop");
        int in = (system.length() + user.length()) / 4;
        out.putObject("usage").put("prompt_tokens", in).put("completion_tokens", text.length() / 4)
                .put("total_tokens", in + text.length() / 4);
        Web.json(ex, 200, out);
    }

    private static ObjectNode error(String message) {
        ObjectNode e = Web.obj();
        e.putObject("error").put("message", message).put("type", "invalid_request_error").putNull("param").putNull("code");
        return e;
    }

    /** HEADER/BODY/FOOTER/VALORES DE VARIABLES of the user message; "(sin ...)" means absent. */
    static Map<String, String> sections(String user) {
        String[] labels = {"HEADER:", "BODY:", "FOOTER:", "VALORES DE VARIABLES:"};
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < labels.length; i++) {
            int from = user.indexOf(labels[i]);
            if (from < 0) {
                continue;
            }
            from += labels[i].length();
            int to = i + 1 < labels.length ? user.indexOf(labels[i + 1], from) : -1;
            if (to < 0) {
                int blank = user.indexOf("\n\n", from);
                to = blank < 0 ? user.length() : blank;
            }
            String value = user.substring(from, to).trim();
            if (!value.startsWith("(sin ")) {
                out.put(labels[i].substring(0, labels[i].length() - 1), value);
            }
        }
        return out;
    }

    private static ObjectNode analyze(Map<String, String> t) {
        String all = String.join("\n", t.getOrDefault("HEADER", ""), t.getOrDefault("BODY", ""), t.getOrDefault("FOOTER", ""));
        List<String> signals = find(all);
        String category;
        double confidence;
        String reasoning;
        if (!signals.isEmpty()) {
            category = "MARKETING";
            confidence = Math.min(0.99, 0.70 + 0.08 * signals.size());
            reasoning = "Se detectaron " + signals.size() + " señal(es) de marketing: " + String.join(", ", signals) + ".";
        } else if (AUTH_WORDS.stream().anyMatch(w -> phrase(w).matcher(all).find())) {
            category = "AUTHENTICATION";
            confidence = 0.90;
            reasoning = "El mensaje entrega un código o una verificación de identidad, sin señales de marketing.";
        } else {
            category = "UTILITY";
            confidence = 0.97;
            reasoning = "No se detectaron señales de marketing; el mensaje informa sobre una transacción o cuenta.";
        }
        ObjectNode out = Web.obj();
        out.put("predictedCategory", category);
        out.put("reasoning", reasoning);
        out.put("confidence", Math.round(confidence * 100) / 100.0);
        ArrayNode fields = out.putArray("expectedFields");
        FIELD_WORDS.forEach((word, field) -> {
            if (phrase(word).matcher(all).find() && !fields.toString().contains("\"" + field + "\"")) {
                fields.add(field);
            }
        });
        ArrayNode s = out.putArray("marketingSignals");
        signals.forEach(s::add);
        out.put("reclassificationRisk", signals.isEmpty() ? "LOW" : signals.size() == 1 ? "MEDIUM" : "HIGH");
        return out;
    }

    private static ObjectNode optimize(Map<String, String> t) {
        ObjectNode out = Web.obj();
        List<String> removed = new ArrayList<>();
        List<String> left = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (String part : List.of("HEADER", "BODY", "FOOTER")) {
            String key = "optimized" + part.charAt(0) + part.substring(1).toLowerCase() + "Text";
            String text = t.get(part);
            if (text == null) {
                out.putNull(key);
                continue;
            }
            List<String> found = find(text);
            removed.addAll(found);
            found.sort((a, b) -> b.length() - a.length());
            for (String s : found) {
                text = phrase(s).matcher(text).replaceAll("");
            }
            text = clean(text);
            left.addAll(find(text));
            if (text.isEmpty()) {
                out.putNull(key);
                warnings.add("El " + part + " quedó vacío al quitar las señales de marketing y se omite.");
            } else {
                out.put(key, text);
            }
        }
        ObjectNode vars = out.putObject("optimizedVariableExamples");
        Matcher m = Pattern.compile("([^{},=\\s]+)=([^,}]*)").matcher(t.getOrDefault("VALORES DE VARIABLES", ""));
        while (m.find()) {
            vars.put(m.group(1), m.group(2).trim());
        }
        out.put("changesMade", removed.isEmpty() ? "Sin cambios: no se encontraron señales de marketing."
                : "Se eliminaron las señales de marketing: " + String.join(", ", removed) + ".");
        out.put("utilityProbability", left.isEmpty() ? 0.98 : Math.max(0.5, 0.98 - 0.1 * left.size()));
        ArrayNode r = out.putArray("removedSignals");
        removed.forEach(r::add);
        ArrayNode w = out.putArray("complianceWarnings");
        warnings.forEach(w::add);
        String body = out.path("optimizedBodyText").asText("");
        if (body.matches("(?s)^\\{\\{\\s*\\w+\\s*}}.*") || body.matches("(?s).*\\{\\{\\s*\\w+\\s*}}$")) {
            w.add("Meta no acepta un BODY que empiece o termine con una variable.");
        }
        if (out.path("optimizedHeaderText").asText("").length() > 60) {
            w.add("El HEADER supera los 60 caracteres que permite Meta.");
        }
        if (out.path("optimizedFooterText").asText("").length() > 60) {
            w.add("El FOOTER supera los 60 caracteres que permite Meta.");
        }
        return out;
    }

    /** Signals present in the text, in SIGNALS order, then "NN%" figures. */
    static List<String> find(String text) {
        List<String> out = new ArrayList<>();
        for (String s : SIGNALS) {
            if (phrase(s).matcher(text).find()) {
                out.add(s);
            }
        }
        Matcher pct = Pattern.compile("\\d+\\s?%(?:\\s+(?:de\\s+)?(?:descuento|dto|off))?", Pattern.CASE_INSENSITIVE).matcher(text);
        while (pct.find()) {
            out.add(pct.group());
        }
        return out;
    }

    /** Whole-word, case-insensitive pattern for a phrase, accents optional. */
    static Pattern phrase(String s) {
        if (s.matches("\\d+\\s?%.*")) {
            return Pattern.compile(Pattern.quote(s));
        }
        StringBuilder re = new StringBuilder("(?<![\\p{L}\\p{N}])");
        for (char c : s.toCharArray()) {
            re.append(switch (c) {
                case 'a' -> "[aá]";
                case 'e' -> "[eé]";
                case 'i' -> "[ií]";
                case 'o' -> "[oó]";
                case 'u' -> "[uúü]";
                case 'n' -> "[nñ]";
                case ' ' -> "\\s+";
                default -> Pattern.quote(String.valueOf(c));
            });
        }
        return Pattern.compile(re.append("(?![\\p{L}\\p{N}])").toString(),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static String clean(String text) {
        return text.replaceAll("¡\\s*!", "")
                .replaceAll("[ \\t]+", " ")
                .replaceAll(" +([,.;:!?])", "$1")
                .replaceAll("([,;:])(?=[,.;:!?])", "")
                .replaceAll("(?m)^[ ,;:]+", "")
                .trim();
    }
}
