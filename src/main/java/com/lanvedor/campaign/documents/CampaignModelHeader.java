package com.lanvedor.campaign.documents;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One header per batch send; the id is set on creation so the sender can use it right after save.
 */
@Data
@Document(collection = "campaign_model_header")
public class CampaignModelHeader {

  @Id private String id;

  private String templateName;

  private String categoryName;

  private String userName;

  private Integer size;

  private LocalDateTime createdAt;

  public CampaignModelHeader() {
    // Spring Data calls this constructor when reading as well, and then overwrites both fields
    // with the stored values.
    this.id = UUID.randomUUID().toString();
    // LocalDateTime.now uses the JVM zone and stores no offset.
    this.createdAt = LocalDateTime.now();
  }
}
