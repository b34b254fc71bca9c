/*
 * Holds media file metadata in the snake_case JSON shape, mapping each property with
 * @JsonProperty; Lombok supplies accessors plus no-argument and all-argument constructors.
 */
package com.lanvedor.campaign.client.whatsapp.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @apiNote ApiWhatsApp API
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileModelWhatsapp {

  @JsonProperty("url")
  private String url;
  @JsonProperty("mime_type")
  private String mimeType;
  @JsonProperty("sha256")
  private String sha256;
  /**
   * Declared as a primitive, so it stays 0 when file_size is missing.
   */
  @JsonProperty("file_size")
  private int fileSize;
  @JsonProperty("id")
  private String id;
  @JsonProperty("messaging_product")
  private String messagingProduct;
}
