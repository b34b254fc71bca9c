package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.ScheduledCampaignModel;

import java.time.LocalDateTime;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

@Repository
public interface ScheduledCampaignRepository
        extends ReactiveMongoRepository<ScheduledCampaignModel, String> {

    // Programaciones con el estado dado cuya fecha ya llegó o ya se pasó
    Flux<ScheduledCampaignModel> findByStatusAndScheduledAtLessThanEqual(String status, LocalDateTime limit);
    
    // Buscar programaciones dentro de un rango de fechas
    Flux<ScheduledCampaignModel> findByScheduledAtBetween(LocalDateTime start, LocalDateTime end);
    
    // Buscar programaciones dentro de un rango de fechas Y que contengan un texto en el nombre
    Flux<ScheduledCampaignModel> findByScheduledAtBetweenAndSeriesNameContainingIgnoreCase(
            LocalDateTime start, LocalDateTime end, String namePattern);
    
    // Buscar programaciones por seriesId
    Flux<ScheduledCampaignModel> findBySeriesId(String seriesId);
}
