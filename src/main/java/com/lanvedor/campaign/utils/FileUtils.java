package com.lanvedor.campaign.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Detecta el Content-Type de un archivo basándose en su extensión en la URL.
     * 
     * @param url URL del archivo
     * @return MIME type correspondiente
     */
    public static String detectContentType(String url) {
        if (url == null || url.isBlank()) {
            return "application/octet-stream";
        }

        String lowerUrl = url.toLowerCase();

        // Video
        if (lowerUrl.endsWith(".mp4")) return "video/mp4";

        // Imágenes
        if (lowerUrl.endsWith(".png")) return "image/png";
        if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg")) return "image/jpeg";

        // Documentos
        if (lowerUrl.endsWith(".pdf")) return "application/pdf";

        return "application/octet-stream";
    }
}
