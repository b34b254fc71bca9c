/*
 * Normalizes base64 media before use. Video is decoded to a temp file, re-encoded by an external
 * ffmpeg process into an H.264/AAC MP4 and returned as base64, while images and other content
 * types come back unchanged. The blocking file and process work runs on the bounded elastic
 * scheduler, and both temp files are deleted when the callable finishes. A conversion that times
 * out or exits with an error falls back to the original bytes instead of failing.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.service.services.MediaProcessingService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
public class MediaProcessingServiceImpl implements MediaProcessingService {

    private static final Logger log = LoggerFactory.getLogger(MediaProcessingServiceImpl.class);

    @Override
    public Mono<String> processMedia(String base64Content, String contentType) {
        // Videos se convierten con FFmpeg; las imágenes se devuelven sin cambios
        if (contentType != null && (contentType.startsWith("video/") || contentType.startsWith("image/"))) {
            // fromCallable delays the temp-file work until subscription. subscribeOn moves it off
            // the caller's thread, because file writes and the wait on ffmpeg block.
            return Mono.fromCallable(() -> {
                String tempId = UUID.randomUUID().toString();
                // Both temp files share one random id. The input suffix comes from getExtension,
                // while the output suffix is always .mp4.
                File inputFile = File.createTempFile("input_" + tempId, getExtension(contentType));
                File outputFile = File.createTempFile("output_" + tempId, ".mp4");

                try {
                    // Invalid base64 throws here. The finally block still removes both temp files,
                    // and the error is logged and passed on. Images are also decoded and written
                    // to disk before their original string is returned.
                    byte[] decodedBytes = Base64.getDecoder().decode(base64Content);
                    try (FileOutputStream fos = new FileOutputStream(inputFile)) {
                        fos.write(decodedBytes);
                    }

                    if (contentType.startsWith("video/")) {
                        return convertVideo(inputFile, outputFile);
                    } else if (contentType.startsWith("image/")) {
                        // Las imágenes se devuelven tal cual
                        return base64Content; 
                    }
                    return base64Content;
                } finally {
                    // This runs after the result string is built, so deleting the files cannot
                    // change the returned value.
                    if (inputFile.exists()) inputFile.delete();
                    if (outputFile.exists()) outputFile.delete();
                }
            }).doOnError(e -> log.error("❌ [MEDIA] Error procesando contenido: {}", e.getMessage()))
              .subscribeOn(Schedulers.boundedElastic());
        }
        
        return Mono.just(base64Content);
    }

    /**
     * Returns base64 of the converted MP4, or base64 of the input file on timeout or a non-zero
     * exit. The input file holds the decoded bytes, so that fallback is the original content
     * encoded again.
     */
    private String convertVideo(File input, File output) throws Exception {
        // The scale filter sizes by orientation: input that is wider than tall gets width 1280,
        // and any other input gets height 720. The other side follows the aspect ratio, rounded to
        // an even number, so 1920x1080 becomes 1280x720.
        log.info("🎥 [MEDIA] Iniciando conversión de video: {} -> {}", input.getName(), output.getName());
        
        // -y fuerza la sobrescritura del archivo de salida
        ProcessBuilder pb = new ProcessBuilder(
            "ffmpeg",
            "-i", input.getAbsolutePath(),
            "-c:v", "libx264",
            "-profile:v", "baseline",
            "-level", "3.0",
            "-pix_fmt", "yuv420p",
            "-vf", "scale='if(gt(iw,ih),1280,-2)':'if(gt(iw,ih),-2,720)'",
            "-r", "30",
            "-b:v", "1500k",
            "-c:a", "aac",
            "-b:a", "128k",
            "-movflags", "+faststart",
            "-y", // Sobrescribir si existe
            output.getAbsolutePath()
        );
        
        pb.redirectErrorStream(true); // Combina stderr con stdout
        Process process = pb.start();
        
        // Esperar la conversión con timeout
        boolean completed = process.waitFor(45, TimeUnit.SECONDS);
        
        // After 45 seconds the process is killed, and the unconverted input is returned instead of
        // an error.
        if (!completed) {
            process.destroyForcibly();
            log.warn("⚠️ [MEDIA] FFmpeg timeout (>45s) — usando video original sin conversión. File: {}", input.getName());
            byte[] originalBytes = java.nio.file.Files.readAllBytes(input.toPath());
            return Base64.getEncoder().encodeToString(originalBytes);
        }

        // exitValue can only be read once the process has ended, which the true result of waitFor
        // guarantees.
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            log.error("❌ [MEDIA] FFmpeg falló con código de salida: {} — usando video original", exitCode);
            // En vez de lanzar excepción, usar el video original
            byte[] originalBytes = java.nio.file.Files.readAllBytes(input.toPath());
            return Base64.getEncoder().encodeToString(originalBytes);
        }
        
        // Reached only on exit code 0; the output file is read whole into memory and encoded.
        byte[] encodedBytes = java.nio.file.Files.readAllBytes(output.toPath());
        log.info("✅ [MEDIA] Conversión de video finalizada con éxito.");
        return Base64.getEncoder().encodeToString(encodedBytes);
    }

    /**
     * Picks only the suffix of the input temp file; unlisted types such as video/webm get .tmp.
     */
    private String getExtension(String contentType) {
        return switch (contentType) {
            case "video/mp4" -> ".mp4";
            case "video/quicktime" -> ".mov";
            case "video/x-msvideo" -> ".avi";
            case "image/jpeg" -> ".jpg";
            case "image/png" -> ".png";
            default -> ".tmp";
        };
    }
}
