package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.WebhookErrorLog;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositorio reactivo para logs de errores de webhooks.
 */
@Repository
public interface WebhookErrorLogRepository extends R2dbcRepository<WebhookErrorLog, Long> {}
