/*
 * Maps t_webhook_whatsapp: a webhook URL and API key registered for a business phone and a source,
 * with a status.
 */
package com.lanvedor.campaign.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_webhook_whatsapp")
public class WebhookWhatsapp {

    @Id
    private Long id;
    private Long businessPhoneId;
    private String source;
    private String status;
    private String webhookUrl;
    private String apiKey;
}
