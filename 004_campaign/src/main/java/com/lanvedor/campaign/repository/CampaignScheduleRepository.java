package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.CampaignSchedule;

import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

/**
 * Repositorio reactivo para la entidad CampaignSchedule.
 * Proporciona métodos para buscar schedules de campañas.
 */
@Repository
public interface CampaignScheduleRepository extends ReactiveCrudRepository<CampaignSchedule, Long> {

    /**
    * Busca todos los schedules activos de una campaña.
    */

    @Query("SELECT * FROM t_campaign_schedule WHERE campaign_id = :campaignId AND status = 'ACTIVE'")
    Flux<CampaignSchedule> findByCampaignIdActive(Long campaignId);

    /**
    * Busca todos los schedules pendientes que deben ejecutarse ahora.
    */
    @Query("SELECT * FROM t_campaign_schedule WHERE status = 'ACTIVE' AND scheduled_at <= CURRENT_TIMESTAMP")
    Flux<CampaignSchedule> findPendingSchedules();

    /**
     * Busca schedules que quedaron colgados en estado PROCESSING
     * (sin actualización desde antes del umbral indicado).
     */
    @Query("SELECT * FROM t_campaign_schedule " +
            "WHERE status = 'PROCESSING' " +
            "AND updated_at < :threshold")
    Flux<CampaignSchedule> findStuckProcessing(LocalDateTime threshold);
}
