/*
 * Stores a file described in the request body through StoredFileService. The handler forwards the
 * body, an optional phone number and the bearer token with its prefix removed. The endpoint
 * carries the UPLOAD_EXTERNAL_FILE audit label and returns the service's StoredFileResponseDto
 * with the default status.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.StoredFileRequestDto;
import com.lanvedor.campaign.dto.StoredFileResponseDto;
import com.lanvedor.campaign.service.services.StoredFileService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/stored-file")
@RequiredArgsConstructor
@Slf4j
public class StoredFileController {

    private final StoredFileService storedFileService;

    @PostMapping("/save")
    @AuditOperation("UPLOAD_EXTERNAL_FILE")
    public Mono<StoredFileResponseDto> saveFile(
            @Valid @RequestBody StoredFileRequestDto request,
            @RequestParam(required = false) String phoneNumber,
            @RequestHeader(value = "Authorization", required = false) String token) {

        log.info("🚀 [POST /api/stored-file/save] Guardando archivo (ID: {}, Folder: {}, Template: {}, Phone: {})",
                request.getId(), request.getFolder(), request.getTemplateName(), phoneNumber);

        // For example, "Bearer abc123" becomes "abc123", because 7 is the length of "Bearer "
        // including its space. A header without that exact, case-sensitive prefix, such as "bearer
        // abc", is forwarded unchanged.
        String tokenValue = (token != null && token.startsWith("Bearer ")) ? token.substring(7) : token;

        return storedFileService.saveFile(request, phoneNumber, tokenValue)
                .doOnSuccess(v -> log.info("🏁 [POST /api/stored-file/save] Archivo guardado correctamente."))
                .doOnError(e -> log.error("🚨 [POST /api/stored-file/save] Error al guardar archivo: {}", e.getMessage()));
    }
}
