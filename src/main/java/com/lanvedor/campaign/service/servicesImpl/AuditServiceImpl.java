/*
 * Records an audit entry in two places: the application log and the OperationAudit repository. The
 * log line is written as soon as log() is called. The repository save happens only when the
 * returned Mono is subscribed. The entry's source comes from the Reactor context key "X-SOURCE",
 * defaulting to "SYSTEM".
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.OperationAudit;
import com.lanvedor.campaign.repository.OperationAuditRepository;
import com.lanvedor.campaign.service.services.AuditService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class AuditServiceImpl implements AuditService {

    private final OperationAuditRepository repository;

    /**
     * The console line is written eagerly, even if the returned Mono is never subscribed and
     * nothing is saved.
     */
    @Override
    public Mono<Void> log(String userName, String operationType, String targetId, String status, String details) {
        // Salida 1: Log en consola
        log.info("🔍 AUDIT: [User: {}] [Op: {}] [Target: {}] [Status: {}] Details: {}",
                userName, operationType, targetId, status, details);

        // Salida 2: Guardado en el repositorio con el source tomado del contexto
        return Mono.deferContextual(ctx -> {
            // The cast fails at subscription time if the context holds a non-String value under
            // this key.
            String source = (String) ctx.getOrDefault("X-SOURCE", "SYSTEM");
            
            OperationAudit audit = OperationAudit.builder()
                    .userName(userName)
                    .operationType(operationType)
                    .targetId(targetId)
                    .status(status)
                    .details(details)
                    .source(source)
                    .build();

            // then() drops the saved entity, and save errors propagate to the caller, unlike in
            // the snapshot service.
            return repository.save(audit).then();
        });
    }
}
