/*
 * REST endpoints under /api/agents that work on agents scoped to one business phone, given by the
 * phoneNumber query parameter. Each handler first looks that number up through
 * BusinessPhoneService and turns an empty result into a 404 CustomException. Handlers that take an
 * agent id then load the agent, return 404 if it is missing, and return 403 when the agent's
 * businessPhoneId is not the phone's id. Only after these checks do they call AgentService. The
 * same checks are written out separately in four handlers, so a change to the rule must be made in
 * each one.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.AgentChannelBreakdownDto;
import com.lanvedor.campaign.dto.AgentLimitsDto;
import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.AgentDailySummary;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/api/agents")
@RequiredArgsConstructor
public class AgentController {

    private final AgentService agentService;
    private final BusinessPhoneService businessPhoneService;

    /**
     * Does not take an agent id. The caller is identified only by the JWT claims, which go to
     * AgentService together with the resolved phone id.
     */
    @GetMapping("/me/limits")
    public Mono<AgentLimitsDto> getMyLimits(
            @RequestParam String phoneNumber,
            @AuthenticationPrincipal Jwt principal) {
        log.info("🚀 [GET /api/agents/me/limits] Consultando límites del agente autenticado para phoneNumber: {}",
                phoneNumber);
        // switchIfEmpty turns an empty lookup into an error, so the flatMap below runs only when a
        // phone was found.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> agentService.getMyLimits(phone.getId(), principal.getClaims()));
    }

    /**
     * flatMapMany expands the single phone into a stream of agents. No per-agent ownership check
     * is made here; the list is scoped only by passing the phone's id to findAll.
     */
    @GetMapping
    public Flux<Agent> getAgents(@RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/agents] Listando agentes para phoneNumber: {}", phoneNumber);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMapMany(phone -> agentService.findAll(phone.getId()));
    }

    /**
     * The agent is returned only if it belongs to the phone. For example, phone id 7 and agent
     * businessPhoneId 9 give 403, and an unknown agent id gives 404.
     */
    @GetMapping("/{id}")
    public Mono<Agent> getAgent(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/agents/{}] Obteniendo agente (Phone: {}).", id, phoneNumber);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> agentService.findById(id)
                        .switchIfEmpty(Mono.error(new CustomException(
                                "Agente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(agent -> {
                            // equals compares the boxed Long ids by value. Using == would compare
                            // references and can fail for ids outside the small Long cache, such
                            // as 1000.
                            if (!phone.getId().equals(agent.getBusinessPhoneId())) {
                                return Mono.error(new CustomException(
                                        "El agente no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            return Mono.just(agent);
                        }));
    }

    /**
     * from and to are optional ISO dates (yyyy-MM-dd). When a parameter is omitted it arrives as
     * null and is passed to the service unchanged.
     */
    @GetMapping("/{id}/daily-history")
    public Flux<AgentDailySummary> getDailyHistory(
            @PathVariable Long id,
            @RequestParam String phoneNumber,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        log.info("🚀 [GET /api/agents/{}/daily-history] Phone: {}, from: {}, to: {}", id, phoneNumber, from, to);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMapMany(phone -> agentService.findById(id)
                        .switchIfEmpty(Mono.error(new CustomException(
                                "Agente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(agent -> {
                            if (!phone.getId().equals(agent.getBusinessPhoneId())) {
                                return Mono.error(new CustomException(
                                        "El agente no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            // The agent only passes the check through. The history call below uses
                            // the path id and the phone id, not fields of the loaded agent.
                            return Mono.just(agent);
                        })
                        .flatMapMany(agent -> agentService.getDailyHistory(id, phone.getId(), from, to)));
    }

    /**
     * Unlike daily-history, the service receives only the agent id and the date range. Scoping to
     * the phone therefore depends entirely on the ownership check below.
     */
    @GetMapping("/{id}/channel-breakdown")
    public Flux<AgentChannelBreakdownDto> getChannelBreakdown(
            @PathVariable Long id,
            @RequestParam String phoneNumber,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        log.info("🚀 [GET /api/agents/{}/channel-breakdown] Phone: {}, from: {}, to: {}", id, phoneNumber, from, to);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMapMany(phone -> agentService.findById(id)
                        .switchIfEmpty(Mono.error(new CustomException(
                                "Agente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(agent -> {
                            if (!phone.getId().equals(agent.getBusinessPhoneId())) {
                                return Mono.error(new CustomException(
                                        "El agente no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            return Mono.just(agent);
                        })
                        .flatMapMany(agent -> agentService.getChannelBreakdown(id, from, to)));
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_AGENT")
    public Mono<Void> deleteAgent(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/agents/{}] Eliminación lógica de agente (Phone: {}).", id, phoneNumber);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> agentService.findById(id)
                        .switchIfEmpty(Mono.error(new CustomException(
                                "Agente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(agent -> {
                            if (!phone.getId().equals(agent.getBusinessPhoneId())) {
                                return Mono.error(new CustomException(
                                        "El agente no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            // delete is reached only after the agent has been found and matched to
                            // the phone. A 404 or 403 leaves the agent untouched.
                            return agentService.delete(id);
                        }));
    }
}
