/*
 * Reads campaign schedule rows by campaign and by status (ACTIVE, PAUSED, PROCESSING), while
 * saving and deletion are inherited from ReactiveCrudRepository.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.CampaignSchedule;

import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

@Repository
public interface CampaignScheduleRepository extends ReactiveCrudRepository<CampaignSchedule, Long> {

    @Query("SELECT * FROM t_campaign_schedule WHERE campaign_id = :campaignId")
    Flux<CampaignSchedule> findByCampaignId(Long campaignId);

    @Query("SELECT * FROM t_campaign_schedule WHERE campaign_id = :campaignId AND status = 'ACTIVE'")
    Flux<CampaignSchedule> findByCampaignIdActive(Long campaignId);

    /**
     * Compares scheduled_at with the database server's clock rather than the application's. A
     * schedule is returned once its time has passed, for as long as it stays ACTIVE.
     */
    @Query("SELECT * FROM t_campaign_schedule WHERE status = 'ACTIVE' AND scheduled_at <= CURRENT_TIMESTAMP")
    Flux<CampaignSchedule> findPendingSchedules();

    /**
     * The cut-off comes from the caller. Passing now minus 10 minutes, for example, returns
     * schedules that have stayed in PROCESSING without an update for more than 10 minutes.
     */
    @Query("SELECT * FROM t_campaign_schedule WHERE status = 'PROCESSING' AND updated_at < :threshold")
    Flux<CampaignSchedule> findStuckProcessing(java.time.LocalDateTime threshold);

    @Query("SELECT * FROM t_campaign_schedule WHERE campaign_id = :campaignId AND status = 'PAUSED'")
    Flux<CampaignSchedule> findByCampaignIdPaused(Long campaignId);

    @Query("SELECT * FROM t_campaign_schedule WHERE campaign_id = :campaignId AND status IN ('ACTIVE', 'PAUSED')")
    Flux<CampaignSchedule> findByCampaignIdActiveOrPaused(Long campaignId);
}
