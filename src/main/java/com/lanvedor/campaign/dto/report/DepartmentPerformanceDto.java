package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Departman/Telefon numarası bazında kampanya performans metrikleri.
 *
 * <p>Farklı telefon numaralarının ve departmanların performanslarını
 * karşılaştırmak için kullanılır.</p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DepartmentPerformanceDto {

    /** Telefon numarası ID'si */
    private Long businessPhoneId;

    /** Telefon numarası */
    private String phoneNumber;

    /** Telefon numarası için verilen isim (örn: "Satış Hattı") */
    private String phoneName;

    /** Gönderici departman adı */
    private String departmentName;

    // ── Kampanya Sayıları ───────────────────────────────────────────────────

    /** Bu numara ile gönderilen toplam kampanya sayısı */
    private Long totalCampaigns;

    /** Bu numara ile gönderilen toplam mesaj sayısı */
    private Long totalMessages;

    // ── Durum Sayımları ──────────────────────────────────────────────────────

    private Long totalSent;
    /**
     * These counts are boxed Long values, so an object made with the no-arg constructor or a
     * builder that skips them holds null rather than zero; callers must handle null before adding
     * or dividing.
     */
    private Long totalDelivered;
    private Long totalRead;
    private Long totalResponded;
    /**
     * Failed messages are counted here per phone number. Their breakdown by error code lives in
     * ErrorAnalysisDto, which has no link back to a businessPhoneId.
     */
    private Long totalFailed;

    // ── Oran Metrikleri ─────────────────────────────────────────────────────

    /** Ortalama teslim oranı (%) */
    private Double avgDeliveryRate;

    /** Ortalama okunma oranı (%) */
    private Double avgReadRate;

    /** Son kampanya tarihi */
    private LocalDateTime lastCampaignAt;
}
