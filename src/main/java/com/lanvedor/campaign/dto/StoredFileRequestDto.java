package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * File to store in the file manager; id and folder get defaults in the service when blank, and a
 * templateName links the stored file to that template as an asset.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StoredFileRequestDto {
    private String id;

    @NotBlank(message = "El contenido base64 es obligatorio")
    private String base64;

    @NotBlank(message = "El contentType es obligatorio")
    private String contentType;

    private String folder;
    private String filename;
    private String templateName;
    private String assetKey;
}
