/*
 * Stores a one-day snapshot of an agent's send counters and limits, and reads stored snapshots
 * back by agent, business phone and optional date range. saveSnapshot reads the counters from the
 * Agent and skips saving when all six are zero. Otherwise it builds a summary record and saves it
 * through the reactive repository, turning any save error into an empty result. The three query
 * methods pass their arguments straight to repository finders.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.AgentDailySummary;
import com.lanvedor.campaign.repository.AgentDailySummaryRepository;
import com.lanvedor.campaign.service.services.AgentDailySummaryService;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class AgentDailySummaryServiceImpl implements AgentDailySummaryService {

    private final AgentDailySummaryRepository repository;

    @Override
    public Mono<AgentDailySummary> saveSnapshot(Agent agent) {
        // Fecha del snapshot: lastResetDate si está seteado; si es null, se asume ayer
        LocalDate snapshotDate = agent.getLastResetDate() != null
            ? agent.getLastResetDate()
            : LocalDate.now().minusDays(1);

        // Null counters count as zero through safe, so an agent with unset counters falls into the
        // no-activity check below rather than failing.
        int individualSent = safe(agent.getCurrentDailyIndividual());
        int bulkSent = safe(agent.getCurrentDailyBulk());
        int instantTotalSent = safe(agent.getCurrentDailyInstantTotal());
        int progIndividualSent = safe(agent.getCurrentDailyProgrammedIndividual());
        int progBulkSent = safe(agent.getCurrentDailyProgrammedBulk());
        int progTotalSent = safe(agent.getCurrentDailyProgrammedTotal());

        // Solo guardar si hubo actividad real
        if (individualSent == 0 && bulkSent == 0 && instantTotalSent == 0
                && progIndividualSent == 0 && progBulkSent == 0 && progTotalSent == 0) {
            // Completing empty here, and also on a failed save below, means a caller sees the same
            // empty completion whether nothing was sent or the save failed.
            return Mono.empty();
        }

        // totalSent adds instant individual, instant bulk, programmed individual and programmed
        // bulk, ignoring the two stored total counters; for example 3, 2, 1 and 0 give 6 whatever
        // instantTotalSent holds.
        AgentDailySummary summary = AgentDailySummary.builder()
            .agentId(agent.getId())
            .businessPhoneId(agent.getBusinessPhoneId())
            .source(agent.getSource() != null ? agent.getSource() : "SYSTEM")
            .summaryDate(snapshotDate)
            .individualSent(individualSent)
            .bulkSent(bulkSent)
            .totalSent(individualSent + bulkSent + progIndividualSent + progBulkSent)
            .instantTotalSent(instantTotalSent)
            .programmedIndividualSent(progIndividualSent)
            .programmedBulkSent(progBulkSent)
            .programmedTotalSent(progTotalSent)
            .maxDailyIndividual(safe(agent.getMaxDailyIndividual()))
            .maxDailyBulk(safe(agent.getMaxDailyBulk()))
            .maxDailyInstantTotal(safe(agent.getMaxDailyInstantTotal()))
            .maxDailyProgrammedIndividual(safe(agent.getMaxDailyProgrammedIndividual()))
            .maxDailyProgrammedBulk(safe(agent.getMaxDailyProgrammedBulk()))
            .maxDailyProgrammedTotal(safe(agent.getMaxDailyProgrammedTotal()))
            .maxTotalSends(safe(agent.getMaxTotalSends()))
            .createdAt(LocalDateTime.now())
            .build();

        // The log uses the locally computed counters, not values read back from the saved entity.
        return repository.save(summary)
            .doOnSuccess(s -> log.info("📊 [DAILY-SUMMARY] Snapshot agente {} ({}): "
                + "inst-ind={}, inst-bulk={}, inst-total={}, "
                + "prog-ind={}, prog-bulk={}, prog-total={}",
                agent.getPreferredUsername(), snapshotDate,
                individualSent, bulkSent, instantTotalSent,
                progIndividualSent, progBulkSent, progTotalSent))
            .onErrorResume(e -> {
                // The error is only logged at warn level and dropped, so the caller's chain keeps
                // running.
                log.warn("⚠️ [DAILY-SUMMARY] No se pudo guardar snapshot para agente {}: {}",
                    agent.getId(), e.getMessage());
                return Mono.empty();
            });
    }

    /**
     * Used for limits as well as counters, so a null limit is stored as 0.
     */
    private int safe(Integer value) {
        return value != null ? value : 0;
    }

    @Override
    public Flux<AgentDailySummary> getHistory(Long agentId, Long businessPhoneId) {
        return repository.findByAgentId(agentId, businessPhoneId);
    }

    @Override
    public Flux<AgentDailySummary> getHistory(Long agentId, Long businessPhoneId,
                                              LocalDate from, LocalDate to) {
        // from and to are passed through unchecked, so a reversed range is left to the repository
        // query.
        return repository.findByAgentIdAndDateRange(agentId, businessPhoneId, from, to);
    }

    @Override
    public Flux<AgentDailySummary> getAllByBusinessPhone(Long businessPhoneId) {
        return repository.findAllByBusinessPhoneId(businessPhoneId);
    }
}
