package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.OperationAudit;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositorio para registrar auditoría de operaciones.
 */
@Repository
public interface OperationAuditRepository extends ReactiveCrudRepository<OperationAudit, Long> {
}
