// Stand-in for the file manager service (MANAGER-FILES), not the real service. Files are kept in memory.
//   POST /v1/stored-file/save  JSON {"id"?, "base64", "contentType"?, "folder"?, "name"|"filename"?}
//        (base64 may carry a data: URL prefix; a bad or missing base64 -> 400; the same id again replaces the file)
//     -> {"payload": {"id", "path": "http://localhost:8093/files/<id>/<name>", "contentType", "folder", "size"}}
//        <name> is the given name, else <id>.<extension of contentType>
//   GET  /files/<id>/<name>            the bytes, with the stored Content-Type
//   GET  /v1/stored-file/assets/<id>   the same bytes (the URL the service falls back to)
package com.lanvedor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class FileManagerStandIn {

    private record Stored(String name, String contentType, String folder, byte[] bytes) {
    }

    private static final Map<String, String> EXTENSIONS = Map.of("image/png", "png", "image/jpeg", "jpg",
            "image/gif", "gif", "image/webp", "webp", "video/mp4", "mp4", "application/pdf", "pdf",
            "audio/mpeg", "mp3", "audio/ogg", "ogg", "text/plain", "txt", "application/json", "json");

    private final Map<String, Stored> files = new ConcurrentHashMap<>();

    void start(int port) throws Exception {
        Web.start("localhost", port, this::handle);
    }

    private void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(method) && path.equals("/v1/stored-file/save")) {
            save(ex);
            return;
        }
        String[] seg = path.substring(1).split("/");
        Stored file = null;
        if ("GET".equals(method) && seg.length == 3 && "files".equals(seg[0])) {
            file = files.get(seg[1]);
            if (file != null && !file.name().equals(seg[2])) {
                file = null;
            }
        } else if ("GET".equals(method) && path.startsWith("/v1/stored-file/assets/") && seg.length == 4) {
            file = files.get(seg[3]);
        }
        if (file == null) {
            Web.json(ex, 404, Web.obj().put("message", "file not found: " + path));
            return;
        }
        Web.send(ex, 200, file.contentType(), file.bytes());
    }

    private void save(HttpExchange ex) throws Exception {
        JsonNode req;
        try {
            req = Web.JSON.readTree(Web.body(ex));
        } catch (java.io.IOException e) {
            Web.json(ex, 400, Web.obj().put("message", "body is not JSON"));
            return;
        }
        String b64 = req.path("base64").asText("");
        if (b64.startsWith("data:") && b64.contains(",")) {
            b64 = b64.substring(b64.indexOf(',') + 1);
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            Web.json(ex, 400, Web.obj().put("message", "base64 is missing or not valid base64"));
            return;
        }
        String id = safe(req.path("id").asText(""));
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        String type = req.path("contentType").asText("").isBlank() ? "application/octet-stream" : req.get("contentType").asText();
        String folder = req.path("folder").asText("").isBlank() ? "default" : req.get("folder").asText();
        String name = safe(req.path("name").asText(req.path("filename").asText("")));
        if (name.isEmpty()) {
            name = id + "." + EXTENSIONS.getOrDefault(type.toLowerCase(), "bin");
        }
        files.put(id, new Stored(name, type, folder, bytes));

        ObjectNode out = Web.obj();
        ObjectNode payload = out.putObject("payload");
        payload.put("id", id);
        payload.put("path", Web.origin(ex) + "/files/" + id + "/" + name);
        payload.put("contentType", type);
        payload.put("folder", folder);
        payload.put("size", bytes.length);
        Web.json(ex, 200, out);
    }

    /** Keeps a path segment plain: letters, digits, dot, dash, underscore. */
    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
