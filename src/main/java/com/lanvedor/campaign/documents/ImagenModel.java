package com.lanvedor.campaign.documents;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Image URL stored under the image id, which is the document id, so saving the same id again
 * replaces the URL.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "imagen_model")
public class ImagenModel {

  /**
   * The all-args constructor takes (idImagen, urlImagen) in field order, so reordering the fields
   * changes what callers pass.
   */
  @Id private String idImagen;

  private String urlImagen;
}
