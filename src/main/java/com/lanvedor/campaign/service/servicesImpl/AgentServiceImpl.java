/*
 * Authorizes an agent's outgoing sends against daily quotas, records them, and also reports,
 * reverts and pre-checks those quotas. A processAgentSend variant finds the agent by token claims
 * plus an optional X-SOURCE value read from the Reactor context, by username, or by id. A username
 * lookup that finds nothing creates the agent, while an unknown id fails with NOT_FOUND. The agent
 * then goes to validateAndUpdateLimits, which rolls the counters over to a new day when needed,
 * checks the chosen pool and saves the incremented counters, and CONCURRENT_SAVE_RETRY restarts
 * the chain from the lookup when that save collides with a concurrent one. The fallbacks of 100
 * and 50000 for unset maxima appear in the send checks, the limits view, the defaults view and the
 * future-date check, so they must change together.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.AgentChannelBreakdownDto;
import com.lanvedor.campaign.dto.AgentLimitsDto;
import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.AgentDailySummary;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.AgentRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.service.services.AgentDailySummaryService;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.utils.SecurityUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

/**
 * 🎯 LÓGICA DE NEGOCIO DE AGENTES
 * - Gestión de tracking y reset de cuotas diarias.
 * - Validación de límites instantáneos y programados.
 * - Segregación de split total vs individual/bulk.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentServiceImpl implements AgentService {

    /**
     * Loads and saves agents; every counter change in this class ends in a save through it, and
     * the retry relies on its lookups running again on each resubscription.
     */
    private final AgentRepository agentRepository;
    /**
     * Receives auto-registration and deletion events; its Mono is chained after the save, so an
     * audit failure fails the whole call.
     */
    private final AuditService auditService;
    /**
     * Stores a snapshot of the previous day's counters before they are zeroed, and serves the
     * per-day history.
     */
    private final AgentDailySummaryService agentDailySummaryService;
    /**
     * Used only for reporting and future-date checks: the channel breakdown and the counts of
     * campaigns already scheduled on a given date.
     */
    private final CampaignRepository campaignRepository;

    /**
     * A send that loses a race with another send of the same agent (the row changed since it was
     * read, or the agent was just created by the other one) starts again from a fresh read. Each
     * retry follows a write that landed, so the retries end.
     */
    private static final Retry CONCURRENT_SAVE_RETRY = Retry.indefinitely()
            .filter(e -> e instanceof OptimisticLockingFailureException || e instanceof DuplicateKeyException);

    /**
     * Claims-based instant send; delegates with isProgrammed false, so only the instant pools are
     * checked.
     */
    @Override
    public Mono<Agent> processAgentSend(Long businessPhoneId,Map<String, Object> claims, boolean isBulk, int count) {
        return processAgentSend(businessPhoneId,claims, isBulk, false, count);
    }

    /**
     * Username-based instant send; delegates with isProgrammed false, creating a generic agent if
     * the username is unknown.
     */
    @Override
    public Mono<Agent> processAgentSend(Long businessPhoneId,String identifier, boolean isBulk, int count) {
        return processAgentSend(businessPhoneId,identifier, isBulk, false, count);
    }

    /**
     * The agent key is preferred_username when that claim is present, otherwise email. A present
     * but blank preferred_username is still chosen over email, so the blank check fails with
     * UNAUTHORIZED.
     */
    @Override
    public Mono<Agent> processAgentSend(Long businessPhoneId,Map<String, Object> claims, boolean isBulk, boolean isProgrammed, int count) {
        String email = getClaimAsString(claims, "email");
        String preferredUsername = getClaimAsString(claims, "preferred_username");
        String identifier = preferredUsername != null ? preferredUsername : email;

        if (identifier == null || identifier.isBlank()) {
            return Mono.error(new CustomException("No se pudo identificar al agente desde el token", HttpStatus.UNAUTHORIZED));
        }

        // The source comes from the subscriber's Reactor context, not the claims, so it is read
        // inside deferContextual at subscription time; a caller that never puts X-SOURCE in the
        // context gets the username-only lookup.
        return Mono.deferContextual(ctx -> {
            String source = ctx.getOrDefault("X-SOURCE", null);

            // retryWhen sits after both the lookup and the save, so a retry resubscribes
            // resolveAgent and validates a freshly read row instead of the copy already mutated in
            // memory. After a DuplicateKeyException from a concurrent creation, the repeated
            // lookup finds the row the other request inserted.
            return resolveAgent(businessPhoneId,identifier, source, claims)
                    .flatMap(agent -> validateAndUpdateLimits(agent, isBulk, isProgrammed, count))
                    .retryWhen(CONCURRENT_SAVE_RETRY)
                    .doOnError(e -> log.error("❌ [AGENT-ERROR] Error procesando envío para {}: {}", identifier, e.getMessage()));
        });
    }

    @Override
    public Mono<Agent> processAgentSend(Long agentId, boolean isBulk, boolean isProgrammed, int count) {
        // A null id is rejected with BAD_REQUEST before any repository call; unlike the username
        // paths, this variant never creates an agent.
        if (agentId == null) {
            return Mono.error(new CustomException("ID de agente no proporcionado", HttpStatus.BAD_REQUEST));
        }

        // Only an agent returned by findByIdActive is used, and an empty result becomes NOT_FOUND.
        // Because switchIfEmpty sits before retryWhen, a retry after a lost race reads the row
        // again.
        return agentRepository.findByIdActive(agentId)
                .switchIfEmpty(Mono.error(new CustomException("Agente no encontrado", HttpStatus.NOT_FOUND)))
                .flatMap(agent -> validateAndUpdateLimits(agent, isBulk, isProgrammed, count))
                .retryWhen(CONCURRENT_SAVE_RETRY)
                .doOnError(e -> log.error("❌ [AGENT-ERROR] Error procesando envío por ID para el agente {}: {}", agentId, e.getMessage()));
    }

    @Override
    public Mono<Agent> processAgentSend(Long businessPhoneId,String identifier, boolean isBulk, boolean isProgrammed, int count) {
        // Blank or null identifiers are BAD_REQUEST here, unlike the claims path, which reports
        // UNAUTHORIZED for the same condition.
        if (identifier == null || identifier.isBlank()) {
            return Mono.error(new CustomException("Identificador de agente no proporcionado", HttpStatus.BAD_REQUEST));
        }

        // Always uses the username-only lookup with no source. A miss creates a generic agent with
        // no claim data, and Mono.defer keeps the builder and save from running when the lookup
        // finds a row.
        return agentRepository.findByPreferredUsername(businessPhoneId,identifier)
                .switchIfEmpty(Mono.defer(() -> createNewGenericAgent(businessPhoneId,identifier, null)))
                .flatMap(agent -> validateAndUpdateLimits(agent, isBulk, isProgrammed, count))
                .retryWhen(CONCURRENT_SAVE_RETRY)
                .doOnError(e -> log.error("❌ [AGENT-ERROR] Error procesando envío genérico para {}: {}", identifier, e.getMessage()));
    }

    /**
     * Resuelve al agente usando la búsqueda combinada (username + source) o simple.
     */
    private Mono<Agent> resolveAgent(Long businessPhoneId, String identifier, String source, Map<String, Object> claims) {
        // With no source, lookup and creation use the username alone; the new agent is stored with
        // a null source, so a later request carrying a source will not match it through
        // findByPreferredUsernameAndSource.
        if (source == null) {
            return agentRepository.findByPreferredUsername(businessPhoneId,identifier)
                    .switchIfEmpty(Mono.defer(() -> createNewAgent(businessPhoneId, identifier, null, claims)));
        }
        // With a source, the same username under a different source resolves to a different agent
        // row, and a missing one is created carrying that source.
        return agentRepository.findByPreferredUsernameAndSource(businessPhoneId, identifier, source)
                .switchIfEmpty(Mono.defer(() -> createNewAgent(businessPhoneId, identifier, source, claims)));
    }

    /**
     * Builds an agent from the identifier alone: no email or name claims, and a display name of
     * the fixed prefix plus the identifier. lastResetDate is set to today so the first send does
     * not trigger a reset and snapshot.
     */
    private Mono<Agent> createNewGenericAgent(Long businessPhoneId, String identifier, String source) {
        log.info("👤 [AGENT] Creando nuevo Agente GENÉRICO para cuenta {}: {} (source: {})", businessPhoneId, identifier, source);
        Agent newAgent = Agent.builder()
                .businessPhoneId(businessPhoneId)
                .preferredUsername(identifier)
                .source(source)
                .name("Agente Genérico: " + identifier)
                .lastResetDate(LocalDate.now())
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();

        // The audit entry is written only after the save succeeds, and the saved agent, not
        // newAgent, is passed on so any store-assigned id is carried forward.
        return agentRepository.save(newAgent)
                .flatMap(agent -> auditService.log("SYSTEM", "AGENT_AUTO_REGISTER", identifier, "SUCCESS",
                        "Agente genérico creado automáticamente para cuenta " + businessPhoneId).thenReturn(agent));
    }

    /**
     * Copies email, name, empresa, given_name and family_name from the claims onto the new agent;
     * absent claims presumably leave those fields null, as getClaimAsString decides. Counters are
     * not set here, and the safe() readers treat nulls as zero.
     */
    private Mono<Agent> createNewAgent(Long businessPhoneId, String identifier, String source, Map<String, Object> claims) {
        log.info("👤 [AGENT] Creando nuevo Agente para cuenta {}: {} (source: {})", businessPhoneId, identifier, source);
        Agent newAgent = Agent.builder()
                .businessPhoneId(businessPhoneId)
                .preferredUsername(identifier)
                .source(source)
                .email(getClaimAsString(claims, "email"))
                .name(getClaimAsString(claims, "name"))
                .empresa(getClaimAsString(claims, "empresa"))
                .givenName(getClaimAsString(claims, "given_name"))
                .familyName(getClaimAsString(claims, "family_name"))
                .lastResetDate(LocalDate.now())
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();

        // A DuplicateKeyException from this save, when a parallel request created the same agent
        // first, is caught by the caller's retry, which then finds that agent on the next lookup.
        return agentRepository.save(newAgent)
                .flatMap(agent -> auditService.log("SYSTEM", "AGENT_AUTO_REGISTER", identifier, "SUCCESS",
                        "Agente creado desde claims de seguridad para cuenta " + businessPhoneId + " (source: " + source + ")").thenReturn(agent));
    }

    /**
     * Gatekeeper for every send: it rejects non-ACTIVE agents, applies the daily rollover, then
     * delegates the pool check and the save to continueValidation.
     */
    private Mono<Agent> validateAndUpdateLimits(Agent agent, boolean isBulk, boolean isProgrammed, int count) {

        // 1) Bloquear si el agente no está ACTIVE
        if (!"ACTIVE".equals(agent.getStatus())) {
            // The status must equal "ACTIVE" exactly; a null status also fails this check and is
            // denied.
            log.warn("⛔ [AGENT-BLOCKED] Agente {} inactivo, envío denegado.", agent.getPreferredUsername());
            return Mono.error(new CustomException(
                    "AGENT_INACTIVE",
                    "El agente está inactivo y no puede realizar envíos",
                    HttpStatus.FORBIDDEN,
                    Map.of("agentUsername", agent.getPreferredUsername() != null ? agent.getPreferredUsername() : "")
            ));
        }

        // The rollover compares the server's local date, so the day boundary follows the JVM's
        // default time zone.
        LocalDate today = LocalDate.now();

        // 2) Reset diario
        if (agent.getLastResetDate() == null || agent.getLastResetDate().isBefore(today)) {
            // A null lastResetDate counts as stale, so agents never reset before are rolled over
            // on their first send.
            log.info("🔄 [AGENT-RESET] Reiniciando cuotas diarias para el agente: {}", agent.getPreferredUsername());
            // The snapshot is taken from the agent before zeroing, so it records the previous
            // day's final counters; if saveSnapshot fails, the counters stay unchanged and the
            // send errors out.
            return agentDailySummaryService.saveSnapshot(agent)
                    .then(Mono.fromRunnable(() -> {
                        // Only the six daily counters are zeroed; currentTotalSends is cumulative
                        // and is kept.
                        agent.setCurrentDailyIndividual(0);
                        agent.setCurrentDailyBulk(0);
                        agent.setCurrentDailyInstantTotal(0);
                        agent.setCurrentDailyProgrammedIndividual(0);
                        agent.setCurrentDailyProgrammedBulk(0);
                        agent.setCurrentDailyProgrammedTotal(0);
                        agent.setLastResetDate(today);
                    }))
                    // Diferido para validar sobre los contadores ya reiniciados
                    .then(Mono.defer(() -> continueValidation(agent, isBulk, isProgrammed, count)));
        }

        // Same-day path: validation runs directly on the counters as read.
        return continueValidation(agent, isBulk, isProgrammed, count);
    }

    /**
     * Picks one pool from isProgrammed and the agent's use-total flag. With a use-total flag set,
     * isBulk is ignored and bulk and individual sends share one counter. A request passes when
     * current + count does not exceed max: with 95 used, a max of 100 and a count of 5, the total
     * is 100 and it passes, while a count of 6 gives 101 and fails with available 5.
     */
    private Mono<Agent> continueValidation(Agent agent, boolean isBulk, boolean isProgrammed, int count) {
        if (isProgrammed) {
            // A null useProgrammedTotal counts as false, so the split bulk/individual pools apply
            // by default.
            boolean useTotalPool = Boolean.TRUE.equals(agent.getUseProgrammedTotal());

            if (useTotalPool) {
                // ── POOL TOTAL PROGRAMADO ────────────────────────────────────────
                int current = safe(agent.getCurrentDailyProgrammedTotal());
                // An unset maximum falls back to 50000 here and for the bulk pools, and to 100 for
                // the individual pools.
                int max = safe(agent.getMaxDailyProgrammedTotal(), 50000);
                if (current + count > max) {
                    log.warn("⚠️ [AGENT-LIMIT] Agente {} superó total programado diario: {}/{}",
                            agent.getPreferredUsername(), current + count, max);
                    return Mono.error(new CustomException(
                            "AGENT_PROGRAMMED_TOTAL_LIMIT",
                            "Has superado el límite diario total de envíos programados (" + max + "). Llevas " + current + " enviados.",
                            HttpStatus.FORBIDDEN,
                            Map.of("agentUsername", agent.getPreferredUsername() != null ? agent.getPreferredUsername() : "",
                                    "max", max,
                                    "current", current,
                                    "available", Math.max(0, max - current),
                                    "requested", count)
                    ));
                }
                // The counter is only changed on the in-memory agent here; nothing is persisted
                // until the save at the end, so a rejection leaves the stored row untouched.
                agent.setCurrentDailyProgrammedTotal(current + count);

            } else if (isBulk) {
                // Programmed bulk pool, used only when the programmed total pool is off.
                int current = safe(agent.getCurrentDailyProgrammedBulk());
                int max = safe(agent.getMaxDailyProgrammedBulk(), 50000);
                if (current + count > max) {
                    log.warn("⚠️ [AGENT-LIMIT] Agente {} superó límite programado masivo: {}/{}",
                            agent.getPreferredUsername(), current + count, max);
                    return Mono.error(new CustomException(
                            "AGENT_PROGRAMMED_BULK_LIMIT",
                            "Has superado tu límite diario de envíos masivos programados (" + max + ").",
                            HttpStatus.FORBIDDEN,
                            Map.of("agentUsername", agent.getPreferredUsername() != null ? agent.getPreferredUsername() : "",
                                    "max", max,
                                    "current", current,
                                    "available", Math.max(0, max - current),
                                    "requested", count)
                    ));
                }
                agent.setCurrentDailyProgrammedBulk(current + count);

            } else {
                // Programmed individual pool, with the lower default of 100 when unset.
                int current = safe(agent.getCurrentDailyProgrammedIndividual());
                int max = safe(agent.getMaxDailyProgrammedIndividual(), 100);
                if (current + count > max) {
                    log.warn("⚠️ [AGENT-LIMIT] Agente {} superó límite programado individual: {}/{}",
                            agent.getPreferredUsername(), current + count, max);
                    return Mono.error(new CustomException(
                            "AGENT_PROGRAMMED_INDIVIDUAL_LIMIT",
                            "Has superado tu límite diario de envíos individuales programados (" + max + ").",
                            HttpStatus.FORBIDDEN,
                            Map.of("agentUsername", agent.getPreferredUsername() != null ? agent.getPreferredUsername() : "",
                                    "max", max,
                                    "current", current,
                                    "available", Math.max(0, max - current),
                                    "requested", count)
                    ));
                }
                agent.setCurrentDailyProgrammedIndividual(current + count);
            }

        } else {
            // ── LÓGICA INSTANTÁNEA ──────────────────────────────────────────────
            boolean useTotalPool = Boolean.TRUE.equals(agent.getUseInstantTotal());

            if (useTotalPool) {
                // Instant total pool: every instant send counts here, bulk or not, when
                // useInstantTotal is true.
                int current = safe(agent.getCurrentDailyInstantTotal());
                int max = safe(agent.getMaxDailyInstantTotal(), 50000);
                if (current + count > max) {
                    log.warn("⚠️ [AGENT-LIMIT] Agente {} superó total instantáneo diario: {}/{}",
                            agent.getPreferredUsername(), current + count, max);
                    return Mono.error(new CustomException(
                            "AGENT_INSTANT_TOTAL_LIMIT",
                            "Has superado el límite diario total de envíos instantáneos (" + max + "). Llevas " + current + " enviados.",
                            HttpStatus.FORBIDDEN,
                            Map.of("agentUsername", agent.getPreferredUsername() != null ? agent.getPreferredUsername() : "",
                                    "max", max,
                                    "current", current,
                                    "available", Math.max(0, max - current),
                                    "requested", count)
                    ));
                }
                agent.setCurrentDailyInstantTotal(current + count);

            } else if (isBulk) {
                // Instant bulk pool, used only when the instant total pool is off.
                int current = safe(agent.getCurrentDailyBulk());
                int max = safe(agent.getMaxDailyBulk(), 50000);
                if (current + count > max) {
                    log.warn("⚠️ [AGENT-LIMIT] Agente {} superó límite instantáneo masivo: {}/{}",
                            agent.getPreferredUsername(), current + count, max);
                    return Mono.error(new CustomException(
                            "AGENT_INSTANT_BULK_LIMIT",
                            "Has superado tu límite diario de envíos masivos (" + max + ").",
                            HttpStatus.FORBIDDEN,
                            Map.of("agentUsername", agent.getPreferredUsername() != null ? agent.getPreferredUsername() : "",
                                    "max", max,
                                    "current", current,
                                    "available", Math.max(0, max - current),
                                    "requested", count)
                    ));
                }
                agent.setCurrentDailyBulk(current + count);

            } else {
                // Instant individual pool, the default when no flag is set and isBulk is false.
                int current = safe(agent.getCurrentDailyIndividual());
                int max = safe(agent.getMaxDailyIndividual(), 100);
                if (current + count > max) {
                    log.warn("⚠️ [AGENT-LIMIT] Agente {} superó límite instantáneo individual: {}/{}",
                            agent.getPreferredUsername(), current + count, max);
                    return Mono.error(new CustomException(
                            "AGENT_INSTANT_INDIVIDUAL_LIMIT",
                            "Has superado tu límite diario de envíos individuales (" + max + ").",
                            HttpStatus.FORBIDDEN,
                            Map.of("agentUsername", agent.getPreferredUsername() != null ? agent.getPreferredUsername() : "",
                                    "max", max,
                                    "current", current,
                                    "available", Math.max(0, max - current),
                                    "requested", count)
                    ));
                }
                agent.setCurrentDailyIndividual(current + count);
            }
        }

        // The lifetime total grows for every authorized send, whichever pool was charged; a null
        // total starts from zero.
        agent.setCurrentTotalSends(safe(agent.getCurrentTotalSends()) + count);
        agent.setUpdatedAt(LocalDateTime.now());

        // The save fails if another send saved the agent since it was read; the callers then start
        // again from a fresh read, so two concurrent sends never pass on the same counter value.
        return agentRepository.save(agent)
                .doOnSuccess(saved -> log.info("✅ [AGENT-OK] Cuota {} {} ({} msgs) autorizada para agente {} (source: {})",
                        isProgrammed ? "programada" : "instantánea",
                        Boolean.TRUE.equals(isProgrammed ? saved.getUseProgrammedTotal() : saved.getUseInstantTotal())
                                ? "[TOTAL]" : "[INDIVIDUAL/BULK]",
                        count, saved.getPreferredUsername(), saved.getSource()))
                .doOnError(e -> log.error("❌ [AGENT-SAVE-ERROR] Error actualizando cuotas del agente {}: {}",
                        agent.getPreferredUsername(), e.getMessage()));
    }

    /**
     * Reads a nullable counter as zero, so missing counters never throw during unboxing.
     */
    private int safe(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Reads a nullable maximum with a caller-chosen fallback, keeping the default beside each
     * pool's check.
     */
    private int safe(Integer value, int defaultVal) {
        return value != null ? value : defaultVal;
    }

    @Override
    public Mono<Agent> findById(Long id) {
        // Delegates to findByIdActive, so it may return empty for an id whose agent exists but
        // does not match that query, such as one marked DELETED.
        return agentRepository.findByIdActive(id);
    }

    @Override
    public Flux<Agent> findAll(Long businessPhoneId) {
        // Returns agents of the given business phone as the repository yields them, with no status
        // filter applied in this method.
        return agentRepository.findAllByBusinessPhoneId(businessPhoneId);
    }

    @Override
    public Flux<AgentChannelBreakdownDto> getChannelBreakdown(Long agentId, java.time.LocalDate from, java.time.LocalDate to) {
        // Pure pass-through; the date bounds are applied by the repository query.
        return campaignRepository.findChannelBreakdownByAgent(agentId, from, to);
    }

    @Override
    public Flux<AgentDailySummary> getDailyHistory(Long agentId, Long businessPhoneId, java.time.LocalDate from, java.time.LocalDate to) {
        // The dated history is used only when both bounds are present; with either one null, both
        // are dropped and the undated history is returned.
        if (from != null && to != null) {
            return agentDailySummaryService.getHistory(agentId, businessPhoneId, from, to);
        }
        return agentDailySummaryService.getHistory(agentId, businessPhoneId);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // Soft delete: an active agent gets status DELETED and is saved, then audited. When no
        // active agent matches, nothing is saved or audited and the result still completes empty.
        return agentRepository.findByIdActive(id)
                .flatMap(agent -> {
                    // With DELETED set, this agent no longer passes the ACTIVE check in
                    // validateAndUpdateLimits.
                    agent.setStatus("DELETED");
                    agent.setUpdatedAt(LocalDateTime.now());
                    return agentRepository.save(agent)
                            .flatMap(saved -> auditService.log("SYSTEM", "DELETE_AGENT", String.valueOf(id), "SUCCESS", "Agente eliminado lógicamente")
                                    .thenReturn(saved));
                })
                .doOnSuccess(v -> log.info("✅ Agente eliminado lógicamente ID: {}", id))
                .then();
    }

    @Override
    public Mono<Agent> getOrCreateAgent(Long businessPhoneId, Map<String, Object> claims) {
        // Same identifier rule as the claims-based send: preferred_username first, then email,
        // with blank rejected as UNAUTHORIZED.
        String email = getClaimAsString(claims, "email");
        String preferredUsername = getClaimAsString(claims, "preferred_username");
        String identifier = preferredUsername != null ? preferredUsername : email;

        if (identifier == null || identifier.isBlank()) {
            return Mono.error(new CustomException("No se pudo identificar al agente desde el token", HttpStatus.UNAUTHORIZED));
        }

        // Resolves or creates the agent without touching any counters, so a caller can get an
        // agent id before sending.
        return Mono.deferContextual(ctx -> {
            String source = ctx.getOrDefault("X-SOURCE", null);
            return resolveAgent(businessPhoneId, identifier, source, claims);
        });
    }

    /**
     * Read-only: it never creates an agent and never saves the rollover, so the same request can
     * be repeated with no side effects.
     */
    @Override
    public Mono<AgentLimitsDto> getMyLimits(Long businessPhoneId, Map<String, Object> claims) {
        String email = getClaimAsString(claims, "email");
        String preferredUsername = getClaimAsString(claims, "preferred_username");
        String identifier = preferredUsername != null ? preferredUsername : email;

        if (identifier == null || identifier.isBlank()) {
            return Mono.error(new CustomException("No se pudo identificar al agente desde el token", HttpStatus.UNAUTHORIZED));
        }

        return Mono.deferContextual(ctx -> {
            String source = ctx.getOrDefault("X-SOURCE", null);

            // Uses the same lookup choice as resolveAgent, so the agent shown matches the one a
            // send from the same source would charge.
            Mono<Agent> agentMono = (source == null)
                    ? agentRepository.findByPreferredUsername(businessPhoneId, identifier)
                    : agentRepository.findByPreferredUsernameAndSource(businessPhoneId, identifier, source);

            // An unknown agent yields the default view instead of an error; fromCallable builds it
            // only when the lookup is empty.
            return agentMono
                    .map(agent -> buildLimitsDto(agent))
                    .switchIfEmpty(Mono.fromCallable(() -> buildDefaultLimitsDto(identifier)));
        });
    }

    /**
     * Mirrors the send-time rules: each shown maximum uses the same fallback, and only the pools
     * the use-total flags make active appear in the result.
     */
    private AgentLimitsDto buildLimitsDto(Agent agent) {
        LocalDate today = LocalDate.now();
        // When the stored date is before today, the counters shown are zero even though the row
        // still holds yesterday's values; the next send performs the actual reset.
        boolean wasReset = agent.getLastResetDate() == null || agent.getLastResetDate().isBefore(today);

        // Contadores — si corresponde reset diario, todo es 0
        int progIndividualUsed = wasReset ? 0 : safe(agent.getCurrentDailyProgrammedIndividual());
        int progBulkUsed = wasReset ? 0 : safe(agent.getCurrentDailyProgrammedBulk());
        int progTotalUsed = wasReset ? 0 : safe(agent.getCurrentDailyProgrammedTotal());
        int instIndividualUsed = wasReset ? 0 : safe(agent.getCurrentDailyIndividual());
        int instBulkUsed = wasReset ? 0 : safe(agent.getCurrentDailyBulk());
        int instTotalUsed = wasReset ? 0 : safe(agent.getCurrentDailyInstantTotal());

        // ── PROGRAMADO ───────────────────────────────────────────────────────
        AgentLimitsDto.LimitGroup programmed;
        boolean useProgrammedTotal = Boolean.TRUE.equals(agent.getUseProgrammedTotal());

        // In total mode only the total slot is filled and individual and bulk are left unset,
        // matching the single counter charged by continueValidation.
        if (useProgrammedTotal) {
            int max = safe(agent.getMaxDailyProgrammedTotal(), 50000);
            programmed = AgentLimitsDto.LimitGroup.builder()
                    .useTotal(true)
                    .total(slot(max, progTotalUsed))
                    .build();
        } else {
            // In split mode both the individual and bulk slots are shown, with defaults of 100 and
            // 50000 as in continueValidation.
            int maxInd = safe(agent.getMaxDailyProgrammedIndividual(), 100);
            int maxBulk = safe(agent.getMaxDailyProgrammedBulk(), 50000);
            programmed = AgentLimitsDto.LimitGroup.builder()
                    .useTotal(false)
                    .individual(slot(maxInd, progIndividualUsed))
                    .bulk(slot(maxBulk, progBulkUsed))
                    .build();
        }

        // ── INSTANTÁNEO ──────────────────────────────────────────────────────
        AgentLimitsDto.LimitGroup instant;
        boolean useInstantTotal = Boolean.TRUE.equals(agent.getUseInstantTotal());

        // Same choice for instant sends, driven by useInstantTotal instead of useProgrammedTotal.
        if (useInstantTotal) {
            int max = safe(agent.getMaxDailyInstantTotal(), 50000);
            instant = AgentLimitsDto.LimitGroup.builder()
                    .useTotal(true)
                    .total(slot(max, instTotalUsed))
                    .build();
        } else {
            int maxInd = safe(agent.getMaxDailyIndividual(), 100);
            int maxBulk = safe(agent.getMaxDailyBulk(), 50000);
            instant = AgentLimitsDto.LimitGroup.builder()
                    .useTotal(false)
                    .individual(slot(maxInd, instIndividualUsed))
                    .bulk(slot(maxBulk, instBulkUsed))
                    .build();
        }

        // Exposes id, username and status beside the groups, so a caller can see a non-ACTIVE
        // agent whose sends would be refused.
        return AgentLimitsDto.builder()
                .agentId(agent.getId())
                .username(agent.getPreferredUsername())
                .status(agent.getStatus())
                .programmed(programmed)
                .instant(instant)
                .build();
    }

    /**
     * Describes an agent that has not been created yet, using the split pools with zero usage.
     * ACTIVE is a displayed value only, since no row exists.
     */
    private AgentLimitsDto buildDefaultLimitsDto(String identifier) {
        // Sin agente aún → mostrar defaults sin historial
        AgentLimitsDto.LimitGroup defaultProgrammed = AgentLimitsDto.LimitGroup.builder()
                .useTotal(false)
                .individual(slot(100, 0))
                .bulk(slot(50000, 0))
                .build();

        // Identical to the programmed defaults.
        AgentLimitsDto.LimitGroup defaultInstant = AgentLimitsDto.LimitGroup.builder()
                .useTotal(false)
                .individual(slot(100, 0))
                .bulk(slot(50000, 0))
                .build();

        // agentId is null because no row exists; the username echoes the identifier taken from the
        // token.
        return AgentLimitsDto.builder()
                .agentId(null)
                .username(identifier)
                .status("ACTIVE")
                .programmed(defaultProgrammed)
                .instant(defaultInstant)
                .build();
    }

    /**
     * Checks capacity for a future date by counting campaigns already scheduled on that date
     * instead of reading the daily counters, which only cover today. It completes empty when there
     * is room and writes nothing.
     */
    @Override
    public Mono<Void> validateFutureDateCapacity(Agent agent, LocalDate targetDate, boolean isBulk, int count) {
        // An agent without an id is never checked and always passes.
        if (agent.getId() == null) return Mono.empty(); // agente sin ID: no se valida cupo

        // The pool choice matches the programmed branch of continueValidation.
        boolean useTotalPool = Boolean.TRUE.equals(agent.getUseProgrammedTotal());

        if (useTotalPool) {
            // Pool total compartido: cualquier envío programado (bulk o individual) consume de aquí
            int maxTotal = safe(agent.getMaxDailyProgrammedTotal(), 50000);
            // Counts every scheduled campaign of the agent on targetDate, bulk or individual. An
            // empty result is treated as 0, and the sum is done in long arithmetic.
            return campaignRepository
                    .countAllScheduledByAgentOnDate(agent.getId(), targetDate)
                    .defaultIfEmpty(0L)
                    .flatMap(existing -> {
                        // Equality passes: with 90 already scheduled, a count of 10 and a max of
                        // 100, the total of 100 is allowed, while a count of 15 gives 105 and is
                        // rejected with available 10.
                        if (existing + count > maxTotal) {
                            log.warn("⚠️ [AGENT-FUTURE-LIMIT] Agente {} sin cupo total para {}: {}/{}",
                                    agent.getPreferredUsername(), targetDate, existing + count, maxTotal);
                            return Mono.error(new CustomException(
                                    "AGENT_PROGRAMMED_TOTAL_LIMIT",
                                    String.format("Sin cupo de envíos programados para el %s. Ya hay %d de %d reservados.", targetDate, existing, maxTotal),
                                    HttpStatus.FORBIDDEN,
                                    Map.of("targetDate", targetDate.toString(),
                                            "max", maxTotal,
                                            "existing", existing,
                                            "requested", count,
                                            "available", Math.max(0L, maxTotal - existing))
                            ));
                        }
                        log.info("✅ [AGENT-FUTURE-OK] Agente {} tiene cupo total para {}: {}/{}",
                                agent.getPreferredUsername(), targetDate, existing + count, maxTotal);
                        return Mono.empty();
                    });

        } else if (isBulk) {
            // Pool bulk separado
            int maxBulk = safe(agent.getMaxDailyProgrammedBulk(), 50000);
            // Counts only bulk campaigns on targetDate, against the bulk maximum.
            return campaignRepository
                    .countBulkScheduledByAgentOnDate(agent.getId(), targetDate)
                    .defaultIfEmpty(0L)
                    .flatMap(existing -> {
                        // Same rule with the bulk maximum; available is clamped at 0 when the
                        // existing count already exceeds it.
                        if (existing + count > maxBulk) {
                            log.warn("⚠️ [AGENT-FUTURE-LIMIT] Agente {} sin cupo masivo para {}: {}/{}",
                                    agent.getPreferredUsername(), targetDate, existing + count, maxBulk);
                            return Mono.error(new CustomException(
                                    "AGENT_PROGRAMMED_BULK_LIMIT",
                                    String.format("Sin cupo de envíos masivos programados para el %s. Ya hay %d de %d reservados.", targetDate, existing, maxBulk),
                                    HttpStatus.FORBIDDEN,
                                    Map.of("targetDate", targetDate.toString(),
                                            "max", maxBulk,
                                            "existing", existing,
                                            "requested", count,
                                            "available", Math.max(0L, maxBulk - existing))
                            ));
                        }
                        log.info("✅ [AGENT-FUTURE-OK] Agente {} tiene cupo masivo para {}: {}/{}",
                                agent.getPreferredUsername(), targetDate, existing + count, maxBulk);
                        return Mono.empty();
                    });

        } else {
            // Pool individual separado
            int maxIndividual = safe(agent.getMaxDailyProgrammedIndividual(), 100);
            // Counts only individual campaigns on targetDate, against the lower individual
            // default.
            return campaignRepository
                    .countIndividualScheduledByAgentOnDate(agent.getId(), targetDate)
                    .defaultIfEmpty(0L)
                    .flatMap(existing -> {
                        // Same rule with the individual maximum of 100 when unset.
                        if (existing + count > maxIndividual) {
                            log.warn("⚠️ [AGENT-FUTURE-LIMIT] Agente {} sin cupo individual para {}: {}/{}",
                                    agent.getPreferredUsername(), targetDate, existing + count, maxIndividual);
                            return Mono.error(new CustomException(
                                    "AGENT_PROGRAMMED_INDIVIDUAL_LIMIT",
                                    String.format("Sin cupo de envíos individuales programados para el %s. Ya hay %d de %d reservados.", targetDate, existing, maxIndividual),
                                    HttpStatus.FORBIDDEN,
                                    Map.of("targetDate", targetDate.toString(),
                                            "max", maxIndividual,
                                            "existing", existing,
                                            "requested", count,
                                            "available", Math.max(0L, maxIndividual - existing))
                            ));
                        }
                        log.info("✅ [AGENT-FUTURE-OK] Agente {} tiene cupo individual para {}: {}/{}",
                                agent.getPreferredUsername(), targetDate, existing + count, maxIndividual);
                        return Mono.empty();
                    });
        }
    }

    /**
     * Undoes a send granted earlier by subtracting count from the pool the current flags select.
     * If a flag changed in between, another counter than the one charged is reduced.
     */
    @Override
    public Mono<Agent> revertAgentSend(Long agentId, boolean isBulk, boolean isProgrammed, int count) {
        // A null id completes empty, so a send that never resolved an agent has nothing to revert.
        if (agentId == null) return Mono.empty();

        // Loads through findById, not findByIdActive, so agents in any status can be reverted. An
        // unknown id completes empty.
        return agentRepository.findById(agentId)
                .flatMap(agent -> {
                    // No daily rollover is applied here; the stored counters are reduced as they
                    // are, even if they belong to an earlier day.
                    if (isProgrammed) {
                        boolean useTotalPool = Boolean.TRUE.equals(agent.getUseProgrammedTotal());
                        if (useTotalPool) {
                            int current = safe(agent.getCurrentDailyProgrammedTotal());
                            // Clamped at zero: subtracting 10 from a counter of 4 leaves 0, not
                            // -6.
                            agent.setCurrentDailyProgrammedTotal(Math.max(0, current - count));
                        } else if (isBulk) {
                            int current = safe(agent.getCurrentDailyProgrammedBulk());
                            agent.setCurrentDailyProgrammedBulk(Math.max(0, current - count));
                        } else {
                            int current = safe(agent.getCurrentDailyProgrammedIndividual());
                            agent.setCurrentDailyProgrammedIndividual(Math.max(0, current - count));
                        }
                    } else {
                        boolean useTotalPool = Boolean.TRUE.equals(agent.getUseInstantTotal());
                        if (useTotalPool) {
                            int current = safe(agent.getCurrentDailyInstantTotal());
                            agent.setCurrentDailyInstantTotal(Math.max(0, current - count));
                        } else if (isBulk) {
                            int current = safe(agent.getCurrentDailyBulk());
                            agent.setCurrentDailyBulk(Math.max(0, current - count));
                        } else {
                            int current = safe(agent.getCurrentDailyIndividual());
                            agent.setCurrentDailyIndividual(Math.max(0, current - count));
                        }
                    }
                    // The lifetime total is reduced by the same count with the same floor at zero.
                    agent.setCurrentTotalSends(Math.max(0, safe(agent.getCurrentTotalSends()) - count));
                    agent.setUpdatedAt(LocalDateTime.now());
                    // Saved under the same retry as the sends, so a revert that collides with a
                    // concurrent send reloads the agent and applies the subtraction again to fresh
                    // counters.
                    return agentRepository.save(agent)
                            .doOnSuccess(saved -> log.info("🔄 [AGENT-REVERT] Cuota reversada: {} {} ({} msgs) para agente {}",
                                    isProgrammed ? "programada" : "instantánea",
                                    Boolean.TRUE.equals(isProgrammed ? saved.getUseProgrammedTotal() : saved.getUseInstantTotal())
                                            ? "[TOTAL]" : "[INDIVIDUAL/BULK]",
                                    count, saved.getPreferredUsername()));
                })
                .retryWhen(CONCURRENT_SAVE_RETRY);
    }

    /**
     * remaining is clamped at zero, so with max 50 and used 80 (for example after a maximum was
     * lowered), remaining is 0 and not -30.
     */
    private AgentLimitsDto.LimitSlot slot(int max, int used) {
        return AgentLimitsDto.LimitSlot.builder()
                .max(max)
                .used(used)
                .remaining(Math.max(0, max - used))
                .build();
    }

    /**
     * Single entry point for claim extraction; null handling and the conversion to a string are
     * left to SecurityUtils.
     */
    private String getClaimAsString(Map<String, Object> claims, String key) {
        return SecurityUtils.getClaimAsString(claims, key);
    }
}
