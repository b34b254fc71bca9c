package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Hata analizi özet bilgisi.
 *
 * <p>Kampanya gönderimlerinde karşılaşılan başarısız mesajların
 * hata kodlarına göre gruplandırılması.</p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ErrorAnalysisDto {

    /** Hata kodu */
    private String errorCode;

    /** Hata açıklaması */
    private String errorDescription;

    /** Bu hatanın kaç kez oluştuğu */
    private Long occurrenceCount;

    /** Bu hatanın etkilediği kampanya sayısı */
    private Long affectedCampaigns;

    /** Bu hatanın etkilediği toplam alıcı sayısı */
    private Long affectedRecipients;

    /** Hatanın son görüldüğü tarih */
    private LocalDateTime lastSeenAt;
}
