package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.IncomingApiErrorLog;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositorio reactivo para logs de errores de la API de integración.
 */
@Repository
public interface IncomingApiErrorLogRepository extends R2dbcRepository<IncomingApiErrorLog, Long> {}
