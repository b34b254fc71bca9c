package com.lanvedor.campaign.client.whatsapp.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A text reply; ApiWhatsApp turns it into Meta's {messaging_product, to, type:"text", text:{body}}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TextMessageRequest {
    /**
     * Recipient number; this class enforces no format.
     */
    private String phoneNumber;
    /**
     * Text body; it is not null-checked here.
     */
    private String message;
}
