/*
 * Service layer that hands campaign message reads and writes to two stores: the derived-query
 * repository for single documents, pages and counts, and the aggregation repository for reports.
 * Most methods pass arguments straight through; the status report first reshapes its date bounds,
 * and the agent lookup applies a freshness rule to the newest campaign of a conversation and
 * channel. Each paged finder has a count method taking the same filter for computing totals.
 */
package com.lanvedor.campaign.repository.service;

import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.CampaignModelHeader;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.repository.CampaignMessageReposotory;
import com.lanvedor.campaign.repository.CampaignReactiveReportRepository;
import com.lanvedor.campaign.utils.DateUtils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@AllArgsConstructor
public class CampaignMessageDAO {
     private final CampaignMessageReposotory campaignMessageRepository;
     private final CampaignReactiveReportRepository campaignReactiveReportRepository;

    public Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds) {
        return campaignReactiveReportRepository.filterNumbersWithError(conversationIds);
    }

    /**
     * The bounds go through DateUtils.setToStartOfDay and setToEndOfDay before reaching the
     * inclusive gte/lte match in getMessageStatusCounts.
     */
    public Mono<List<ReportCampaignStatuses>> obtenerEstadisticaPorEstados(LocalDateTime startDate, LocalDateTime finalDate) {
        LocalDateTime initDate = DateUtils.setToStartOfDay(startDate);
        LocalDateTime endDate = DateUtils.setToEndOfDay(finalDate);
        return campaignReactiveReportRepository.getMessageStatusCounts(initDate, endDate);
    }

    /**
     * Writes the document, inserting it or replacing any stored document with the same id.
     */
    public Mono<CampaignModel> save(CampaignModel campaignModel) {
        return campaignMessageRepository.save(campaignModel);
    }

    public Flux<DailyCountDTO> obtenerReporteDiario(LocalDate inicio, LocalDate fin) {
        return campaignReactiveReportRepository.getDailyCounts(inicio, fin);
    }

    public Mono<CampaignModel> findByMessageId(String messageId) {
        return campaignMessageRepository.findByMessageId(messageId);
    }

    public Flux<CampaignModel> findByCampaignHeaderId(String campaignHeaderId, Pageable pageable) {
        return campaignMessageRepository.findByCampaignHeaderId(campaignHeaderId, pageable);
    }

    public Mono<Long> countByCampaignHeaderId(String campaignHeaderId) {
        return campaignMessageRepository.countByCampaignHeaderId(campaignHeaderId);
    }

    /**
     * Unpaged, so every message of the header is streamed; a page here would cut rows from the
     * export.
     */
    public Flux<CampaignModel> getCampaignsForExportByHeaderId(String campaignHeaderId) {
        return campaignMessageRepository.getByCampaignHeaderId(campaignHeaderId);
    }

    /**
     * Emits the userName of the newest campaign for this conversation and channel only when that
     * campaign is under 24 hours old; otherwise it completes empty, and it errors only if the
     * lookup fails or createdAt is null.
     */
    public Mono<String> getUserNameByConversationIdAndCanal(String conversationId, String canal) {
        return campaignMessageRepository
                .findFirstByConversationIdAndCanalOrderByCreatedAtDesc(conversationId, canal)
                .flatMap(campaign -> {
                    if (campaign.getUserName() == null) {
                        log.warn("Campaña encontrada sin userName - conversationId: {}, canal: {}", conversationId, canal);
                        return Mono.empty();
                    }
                    
                    // Compares against LocalDateTime.now() in the JVM default zone, so createdAt
                    // is read as local time in that zone; a future createdAt gives a negative
                    // duration and passes.
                    Duration elapsed = Duration.between(campaign.getCreatedAt(), LocalDateTime.now());
                    
                    // toHours truncates: 23 h 59 min gives 23 and is accepted, while exactly 24 h
                    // gives 24 and is rejected.
                    if (elapsed.toHours() < 24) {
                        log.info("Asignando agente '{}' desde campaña válida ({}h)", campaign.getUserName(), elapsed.toHours());
                        return Mono.just(campaign.getUserName());
                    } else {
                        log.info("Campaña descartada por antigüedad: {}h - conversationId: {}, canal: {}", 
                                elapsed.toHours(), conversationId, canal);
                        return Mono.empty();
                    }
                })
                .switchIfEmpty(Mono.defer(() -> {
                    // Reached both when no campaign exists and when the flatMap above returned
                    // empty; the defer makes this log run only when the stream is empty, not when
                    // the pipeline is built.
                    log.info("No se asigna agente desde campaña (no encontrada o inválida) - conversationId: {}, canal: {}", conversationId, canal);
                    return Mono.empty();
                }));
    }

    /**
     * Loads the whole collection into one list in memory.
     */
    public Mono<List<CampaignModel>> getAllCampaigns() {
        return campaignMessageRepository.findAll().collectList();
    }

    public Flux<CampaignModel> findByConversationIdAndCreatedAtBetween(String conversationId, java.time.LocalDateTime from, java.time.LocalDateTime to) {
        return campaignMessageRepository.findByConversationIdAndCreatedAtBetween(conversationId, from, to);
    }
    
    /**
     * Paged overload; pair it with countByConversationIdAndCreatedAtBetween over the same bounds
     * to get the total.
     */
    public Flux<CampaignModel> findByConversationIdAndCreatedAtBetween(String conversationId, java.time.LocalDateTime from, java.time.LocalDateTime to, Pageable pageable) {
        return campaignMessageRepository.findByConversationIdAndCreatedAtBetween(conversationId, from, to, pageable);
    }

    public Mono<Long> countByConversationIdAndCreatedAtBetween(String conversationId, java.time.LocalDateTime from, java.time.LocalDateTime to) {
        return campaignMessageRepository.countByConversationIdAndCreatedAtBetween(conversationId, from, to);
    }
    
    // Delegación de métodos adicionales a través del repositorio de reportes reactivos
    public Mono<CampaignModelHeader> getCampaignModelHeaderById(String headerId) {
        return campaignReactiveReportRepository.getCampaignModelHeaderById(headerId);
    }
    
    // Estadísticas globales por headers específicos
    public Flux<ReportCampaignStatuses> findMessageStatusCountsByHeaderIds(List<String> headerIds) {
        // Passes the Flux through uncollected, unlike filterNumbersWithError and the status
        // report, which each emit a single list.
        return campaignReactiveReportRepository.findMessageStatusCountsByHeaderIds(headerIds);
    }

}
