/*
 * Writes one audit record per call: the operation is logged at info level, then built into an
 * OperationAudit row and saved through the repository. Nothing is written until the returned Mono
 * is subscribed.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.OperationAudit;
import com.lanvedor.campaign.repository.OperationAuditRepository;
import com.lanvedor.campaign.service.services.AuditService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de auditoría.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuditServiceImpl implements AuditService {

    private final OperationAuditRepository repository;

    @Override
    public Mono<Void> log(String userName, String operationType, String targetId, String status, String details) {
        log.info("🔍 AUDIT: [User: {}] [Op: {}] [Target: {}] [Status: {}] Details: {}", 
                userName, operationType, targetId, status, details);

        OperationAudit audit = OperationAudit.builder()
                .userName(userName)
                .operationType(operationType)
                .targetId(targetId)
                .status(status)
                .details(details)
                .build();

        // then() drops the saved entity, so callers only learn whether the write completed or
        // failed.
        return repository.save(audit).then();
    }
}
