/*
 * Carries the recipient phone number and the media link, type and file name for a file message,
 * built through Lombok's builder.
 */
package com.lanvedor.campaign.client.meta.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FileMessageRequest {
  private String phoneNumber;
  private String mediaLink;
  private String mediaType;
  private String fileName;
}
