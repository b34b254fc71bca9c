package com.lanvedor.campaign.client.whatsapp.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A media reply by link; ApiWhatsApp turns it into Meta's
 * {messaging_product, to, type, image|video|document|audio:{link, caption}}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileMessageRequest {
    /**
     * Recipient number; this class enforces no format.
     */
    private String phoneNumber;
    private String fileUrl;
    /**
     * Caption may be null; nothing here requires it.
     */
    private String caption;
}
