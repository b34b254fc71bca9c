package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Handles operations related to system agents.
 */
@Slf4j
@RestController
@RequestMapping("/api/agents")
@RequiredArgsConstructor
public class AgentController {

    /**
     * Resolves agents and performs the logical delete; ownership is checked in this controller
     * before any call reaches it.
     */
    private final AgentService agentService;
    /**
     * Used to turn the phoneNumber query parameter into a phone id, which scopes every agent
     * request.
     */
    private final BusinessPhoneService businessPhoneService;

    /**
     * Retrieves the agents of a Business Phone.
     *
     * @param phoneNumber Phone number of the Business Phone.
     * @return Flux of Agent entities.
     */
    @GetMapping
    public Flux<Agent> getAgents(@RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/agents] Listando agentes para phoneNumber: {}", phoneNumber);
        // An unknown phone number fails with 404 before any agent lookup, so an empty list always
        // means a known phone with no agents.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMapMany(phone -> agentService.findAll(phone.getId()));
    }

    /**
     * Retrieves details for a specific agent.
     * Also validates that the Business Phone exists and owns the agent.
     *
     * @param id          Agent primary key.
     * @param phoneNumber Phone number of the Business Phone.
     * @return Mono containing the Agent.
     */
    @GetMapping("/{id}")
    public Mono<Agent> getAgent(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/agents/{}] Obteniendo agente (Phone: {}).", id, phoneNumber);

        // Order matters: phone lookup first, then agent, so a bad phone reports 404 for the phone
        // even when the agent id also does not exist.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> agentService.findById(id)
                        .switchIfEmpty(Mono.error(new CustomException("Agente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(agent -> {
                            // Compares with equals on the boxed ids, so a null businessPhoneId on
                            // the agent counts as a mismatch and yields 403.
                            if (!phone.getId().equals(agent.getBusinessPhoneId())) {
                                return Mono.error(new CustomException("El agente no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            return Mono.just(agent);
                        })
                );
    }

    /**
     * Logically deletes an agent.
     * Also validates that the operation is performed on an agent belonging to the specified
     * Business Phone.
     *
     * @param id          Agent primary key to delete.
     * @param phoneNumber Phone number of the Business Phone.
     * @return Mono completing when the agent is deleted.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_AGENT")
    public Mono<Void> deleteAgent(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/agents/{}] Eliminación lógica de agente (Phone: {}).", id, phoneNumber);

        // Same phone-then-agent-then-ownership chain as getAgent; delete runs only after all three
        // checks pass.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> agentService.findById(id)
                        .switchIfEmpty(Mono.error(new CustomException("Agente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(agent -> {
                            // Blocks deleting another phone's agent by guessing its id; without
                            // this check any existing id could be deleted.
                            if (!phone.getId().equals(agent.getBusinessPhoneId())) {
                                return Mono.error(new CustomException("El agente no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            return agentService.delete(id);
                        })
                );
    }
}
