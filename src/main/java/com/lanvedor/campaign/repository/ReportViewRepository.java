package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.report.AgentPerformanceDto;
import com.lanvedor.campaign.dto.report.DailyStatsDto;
import com.lanvedor.campaign.dto.report.DepartmentPerformanceDto;
import com.lanvedor.campaign.dto.report.ErrorAnalysisDto;
import com.lanvedor.campaign.dto.report.ScheduledLeadTimeDto;
import com.lanvedor.campaign.dto.report.ScheduledOperationalHealthDto;
import com.lanvedor.campaign.dto.report.ScheduledProjectionDto;
import com.lanvedor.campaign.dto.report.ScheduledRecurrenceFatigueDto;
import com.lanvedor.campaign.dto.report.ScheduledTimingInsightDto;
import com.lanvedor.campaign.dto.report.TemplatePerformanceDto;
import com.lanvedor.campaign.entity.Campaign;

import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * REPOSITORIO DE REPORTES
 *
 * RESPONSABILIDADES:
 * - Consultas a Materialized Views desnormalizadas
 * - Consultas directas con filtros para dashboards y reportes
 * - Métodos para refresh de vistas materializadas
 */
@Repository
public interface ReportViewRepository extends ReactiveCrudRepository<Campaign, Long> {

    // ========== CONSULTAS A MATERIALIZED VIEWS ==========

    /**
     * Estadísticas diarias desde mv_daily_stats
     */
    @Query("""
        SELECT * FROM mv_daily_stats 
        WHERE stat_date BETWEEN DATE(:startDate) AND DATE(:endDate)
        ORDER BY stat_date ASC
    """)
    reactor.core.publisher.Flux<DailyStatsDto> getDailyStats(
            LocalDateTime startDate,
            LocalDateTime endDate);

    /**
     * Funnel global agregado desde datos raw de campañas con filtros de fecha/canal.
     */
    @Query("""
        SELECT 
            COALESCE(SUM(c.total_messages),     0) AS total_messages,
            COALESCE(SUM(c.sent_count),         0) AS total_sent,
            COALESCE(SUM(c.delivered_count),    0) AS total_delivered,
            COALESCE(SUM(c.read_count),         0) AS total_read,
            COALESCE(SUM(c.responded_count),    0) AS total_responded,
            COALESCE(SUM(c.failed_count),       0) AS total_failed
        FROM t_campaign c
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.created_at BETWEEN :startDate AND :endDate
          AND c.status <> 'DELETED'
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
    """)
    Mono<FunnelRawRow> getGlobalFunnelRaw(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String canal);

    /**
     * Tiempos promedio globales reutilizando la vista de timings sin filtros por departamento.
     */
    @Query("""
        SELECT 
            AVG(vt.seconds_to_deliver)      AS avg_seconds_to_deliver,
            AVG(vt.seconds_to_read)         AS avg_seconds_to_read,
            AVG(vt.seconds_to_respond)      AS avg_seconds_to_respond,
            AVG(vt.total_journey_seconds)   AS avg_total_journey_seconds,
            COUNT(vt.seconds_to_deliver)    AS sample_size_deliver,
            COUNT(vt.seconds_to_read)       AS sample_size_read,
            COUNT(vt.seconds_to_respond)    AS sample_size_respond
        FROM v_campaign_detail_timings vt
        JOIN t_campaign c ON vt.campaign_id = c.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.created_at BETWEEN :startDate AND :endDate
          AND c.status <> 'DELETED'
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
    """)
    Mono<FunnelTimingsRawRow> getGlobalFunnelTimingsRaw(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String canal);

    /**
     * Tiempos promedio del funnel desde v_campaign_detail_timings (consulta directa)
     */
    @Query("""
        SELECT 
            AVG(vt.seconds_to_deliver)        AS avg_seconds_to_deliver,
            AVG(vt.seconds_to_read)           AS avg_seconds_to_read,
            AVG(vt.seconds_to_respond)        AS avg_seconds_to_respond,
            AVG(vt.total_journey_seconds)     AS avg_total_journey_seconds,
            COUNT(vt.seconds_to_deliver)      AS sample_size_deliver,
            COUNT(vt.seconds_to_read)         AS sample_size_read,
            COUNT(vt.seconds_to_respond)      AS sample_size_respond
        FROM v_campaign_detail_timings vt
        JOIN t_campaign c ON vt.campaign_id = c.id
        JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.created_at BETWEEN :startDate AND :endDate
          AND c.status <> 'DELETED'
          AND (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
    """)
    Mono<FunnelTimingsRawRow> getGlobalFunnelTimingsRawFiltered(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String canal);

    /**
     * Performance de templates desde mv_template_performance
     */
    @Query("""
        SELECT * FROM mv_template_performance 
        ORDER BY avg_read_rate DESC, total_messages DESC
    """)
    reactor.core.publisher.Flux<TemplatePerformanceDto> getTemplatePerformance();

    /**
     * Performance filtrada por categoría
     */
    @Query("""
        SELECT * FROM mv_template_performance 
        WHERE template_category = :category
        ORDER BY avg_read_rate DESC, total_messages DESC
    """)
    reactor.core.publisher.Flux<TemplatePerformanceDto> getTemplatePerformanceByCategory(
            String category);

    /**
     * Performance filtrada de templates (consulta directa con filtros)
     */
    @Query("""
        SELECT
            tc.id                                               AS template_catalog_id,
            tc.name                                             AS template_name,
            tc.category                                         AS template_category,
            tc.language                                         AS template_language,
            tc.status                                           AS template_status,
            COUNT(c.id)                                         AS total_campaigns,
            COALESCE(SUM(c.total_messages),  0)                 AS total_messages,
            COALESCE(SUM(c.sent_count),      0)                 AS total_sent,
            COALESCE(SUM(c.delivered_count), 0)                 AS total_delivered,
            COALESCE(SUM(c.read_count),      0)                 AS total_read,
            COALESCE(SUM(c.responded_count), 0)                 AS total_responded,
            COALESCE(SUM(c.failed_count),    0)                 AS total_failed,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.delivered_count) * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                                     AS avg_delivery_rate,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.read_count)      * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                                     AS avg_read_rate,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.responded_count) * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                                     AS avg_response_rate,
            MAX(c.created_at)                                   AS last_used_at
        FROM t_template_catalog tc
        LEFT JOIN t_campaign c ON c.template_catalog_id = tc.id
            AND c.status <> 'DELETED'
            AND (:startDate IS NULL OR c.created_at >= :startDate)
            AND (:endDate IS NULL OR c.created_at <= :endDate)
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:category AS TEXT) IS NULL OR tc.category = :category)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY tc.id, tc.name, tc.category, tc.language, tc.status
        ORDER BY avg_read_rate DESC, total_messages DESC
    """)
    reactor.core.publisher.Flux<TemplatePerformanceDto> getTemplatePerformanceFiltered(
            java.time.LocalDateTime startDate,
            java.time.LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String category,
            String canal
    );

    /**
     * Performance de agentes desde mv_agent_performance
     */
    @Query("""
        SELECT * FROM mv_agent_performance 
        ORDER BY total_messages DESC
    """)
    reactor.core.publisher.Flux<AgentPerformanceDto> getAgentPerformance();

    /**
     * Performance de agentes filtrada por departamento/número (consulta directa contra tablas base)
     */
    @Query("""
        SELECT 
            a.id                                   AS agent_id,
            COALESCE(a.name, a.preferred_username, a.email, 'Sin asignar')   AS agent_name,
            a.preferred_username                   AS agent_username,
            a.email                                AS agent_email,
            COUNT(c.id)                            AS total_campaigns,
            COALESCE(SUM(c.total_messages),  0)    AS total_messages,
            COALESCE(SUM(c.sent_count),      0)    AS total_sent,
            COALESCE(SUM(c.delivered_count), 0)    AS total_delivered,
            COALESCE(SUM(c.read_count),      0)    AS total_read,
            COALESCE(SUM(c.responded_count), 0)    AS total_responded,
            COALESCE(SUM(c.failed_count),    0)    AS total_failed,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.delivered_count) * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                        AS avg_delivery_rate,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.read_count)      * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                        AS avg_read_rate,
            MAX(c.created_at)                      AS last_campaign_at
        FROM t_agent a
        LEFT JOIN t_campaign c ON c.agent_id = a.id
            AND c.status <> 'DELETED'
            AND (:startDate IS NULL OR c.created_at >= :startDate)
            AND (:endDate IS NULL OR c.created_at <= :endDate)
        LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName))
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY a.id, a.name, a.preferred_username, a.email
        HAVING COUNT(c.id) > 0
        ORDER BY total_messages DESC
    """)
    reactor.core.publisher.Flux<AgentPerformanceDto> getAgentPerformanceFiltered(
            java.time.LocalDateTime startDate,
            java.time.LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String canal
    );

    /**
     * Performance por teléfono filtrado por fechas y canal (consulta directa)
     */
    @Query("""
        SELECT bp.id AS business_phone_id,
               bp.phone_number AS phone_number,
               bp.name AS phone_name,
               d.name AS department_name,
               COUNT(c.id) AS total_campaigns,
               COALESCE(SUM(c.total_messages),0) AS total_messages,
               COALESCE(SUM(c.sent_count),0) AS total_sent,
               COALESCE(SUM(c.delivered_count),0) AS total_delivered,
               COALESCE(SUM(c.read_count),0) AS total_read,
               COALESCE(SUM(c.responded_count),0) AS total_responded,
               COALESCE(SUM(c.failed_count),0) AS total_failed,
               CASE WHEN SUM(c.total_messages) > 0 THEN ROUND((SUM(c.delivered_count) * 100.0) / SUM(c.total_messages), 1) ELSE 0 END AS avg_delivery_rate,
               CASE WHEN SUM(c.total_messages) > 0 THEN ROUND((SUM(c.read_count) * 100.0) / SUM(c.total_messages), 1) ELSE 0 END AS avg_read_rate,
               MAX(c.created_at) AS last_campaign_at
        FROM t_business_phone bp
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_template_catalog tc ON tc.business_phone_id = bp.id
        LEFT JOIN t_campaign c ON c.template_catalog_id = tc.id
            AND c.status <> 'DELETED'
            AND c.created_at BETWEEN :startDate AND :endDate
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY bp.id, bp.phone_number, bp.name, d.name
        ORDER BY total_messages DESC
    """)
    reactor.core.publisher.Flux<DepartmentPerformanceDto> getDepartmentPerformanceFiltered(
            java.time.LocalDateTime startDate,
            java.time.LocalDateTime endDate,
            String departmentName,
            String canal
    );

    /**
     * Análisis de errores desde mv_error_analysis
     */
    @Query("""
        SELECT * FROM mv_error_analysis 
        ORDER BY occurrence_count DESC
        LIMIT :limit
    """)
    reactor.core.publisher.Flux<ErrorAnalysisDto> getTopErrors(int limit);

    /**
     * Análisis de errores completo
     */
    @Query("""
        SELECT * FROM mv_error_analysis 
        ORDER BY occurrence_count DESC
    """)
    reactor.core.publisher.Flux<ErrorAnalysisDto> getAllErrors();

    // ========== VARIANTES CON FILTROS isScheduled / source ==========

    /**
     * Estadísticas diarias: desde mv_daily_stats cuando source es null; con source, la vista no
     * tiene esa columna y los mismos agregados salen de t_campaign.
     */
    @Query("""
        SELECT stat_date, campaigns_created, total_messages, sent_count, delivered_count,
               read_count, responded_count, failed_count, delivery_rate, read_rate
        FROM mv_daily_stats
        WHERE CAST(:source AS TEXT) IS NULL
          AND stat_date BETWEEN DATE(:startDate) AND DATE(:endDate)
        UNION ALL
        SELECT
            DATE(c.created_at)                     AS stat_date,
            COUNT(c.id)                            AS campaigns_created,
            COALESCE(SUM(c.total_messages),  0)    AS total_messages,
            COALESCE(SUM(c.sent_count),      0)    AS sent_count,
            COALESCE(SUM(c.delivered_count), 0)    AS delivered_count,
            COALESCE(SUM(c.read_count),      0)    AS read_count,
            COALESCE(SUM(c.responded_count), 0)    AS responded_count,
            COALESCE(SUM(c.failed_count),    0)    AS failed_count,
            CASE WHEN COALESCE(SUM(c.total_messages), 0) > 0
                 THEN ROUND(COALESCE(SUM(c.delivered_count), 0) * 100.0 / SUM(c.total_messages), 1)
                 ELSE 0 END                        AS delivery_rate,
            CASE WHEN COALESCE(SUM(c.total_messages), 0) > 0
                 THEN ROUND(COALESCE(SUM(c.read_count), 0) * 100.0 / SUM(c.total_messages), 1)
                 ELSE 0 END                        AS read_rate
        FROM t_campaign c
        WHERE CAST(:source AS TEXT) IS NOT NULL
          AND c.source = :source
          AND c.status <> 'DELETED'
          AND c.created_at BETWEEN :startDate AND :endDate
        GROUP BY DATE(c.created_at)
        ORDER BY stat_date ASC
    """)
    Flux<DailyStatsDto> getDailyStats(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String source);

    @Query("""
        SELECT 
            COALESCE(SUM(c.total_messages),     0) AS total_messages,
            COALESCE(SUM(c.sent_count),         0) AS total_sent,
            COALESCE(SUM(c.delivered_count),    0) AS total_delivered,
            COALESCE(SUM(c.read_count),         0) AS total_read,
            COALESCE(SUM(c.responded_count),    0) AS total_responded,
            COALESCE(SUM(c.failed_count),       0) AS total_failed
        FROM t_campaign c
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.created_at BETWEEN :startDate AND :endDate
          AND c.status <> 'DELETED'
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
          AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
          AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)
    """)
    Mono<FunnelRawRow> getGlobalFunnelRaw(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String canal,
            Boolean isScheduled,
            String source);

    @Query("""
        SELECT 
            AVG(vt.seconds_to_deliver)      AS avg_seconds_to_deliver,
            AVG(vt.seconds_to_read)         AS avg_seconds_to_read,
            AVG(vt.seconds_to_respond)      AS avg_seconds_to_respond,
            AVG(vt.total_journey_seconds)   AS avg_total_journey_seconds,
            COUNT(vt.seconds_to_deliver)    AS sample_size_deliver,
            COUNT(vt.seconds_to_read)       AS sample_size_read,
            COUNT(vt.seconds_to_respond)    AS sample_size_respond
        FROM v_campaign_detail_timings vt
        JOIN t_campaign c ON vt.campaign_id = c.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.created_at BETWEEN :startDate AND :endDate
          AND c.status <> 'DELETED'
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
          AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
          AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)
    """)
    Mono<FunnelTimingsRawRow> getGlobalFunnelTimingsRaw(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String canal,
            Boolean isScheduled,
            String source);

    @Query("""
        SELECT 
            AVG(vt.seconds_to_deliver)        AS avg_seconds_to_deliver,
            AVG(vt.seconds_to_read)           AS avg_seconds_to_read,
            AVG(vt.seconds_to_respond)        AS avg_seconds_to_respond,
            AVG(vt.total_journey_seconds)     AS avg_total_journey_seconds,
            COUNT(vt.seconds_to_deliver)      AS sample_size_deliver,
            COUNT(vt.seconds_to_read)         AS sample_size_read,
            COUNT(vt.seconds_to_respond)      AS sample_size_respond
        FROM v_campaign_detail_timings vt
        JOIN t_campaign c ON vt.campaign_id = c.id
        JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.created_at BETWEEN :startDate AND :endDate
          AND c.status <> 'DELETED'
          AND (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
          AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
          AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)
    """)
    Mono<FunnelTimingsRawRow> getGlobalFunnelTimingsRawFiltered(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String canal,
            Boolean isScheduled,
            String source);

    /**
     * Like the 6-argument form; isScheduled and source restrict the joined campaigns, so a
     * template with no matching campaign still appears with zero counts.
     */
    @Query("""
        SELECT
            tc.id                                               AS template_catalog_id,
            tc.name                                             AS template_name,
            tc.category                                         AS template_category,
            tc.language                                         AS template_language,
            tc.status                                           AS template_status,
            COUNT(c.id)                                         AS total_campaigns,
            COALESCE(SUM(c.total_messages),  0)                 AS total_messages,
            COALESCE(SUM(c.sent_count),      0)                 AS total_sent,
            COALESCE(SUM(c.delivered_count), 0)                 AS total_delivered,
            COALESCE(SUM(c.read_count),      0)                 AS total_read,
            COALESCE(SUM(c.responded_count), 0)                 AS total_responded,
            COALESCE(SUM(c.failed_count),    0)                 AS total_failed,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.delivered_count) * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                                     AS avg_delivery_rate,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.read_count)      * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                                     AS avg_read_rate,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.responded_count) * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                                     AS avg_response_rate,
            MAX(c.created_at)                                   AS last_used_at
        FROM t_template_catalog tc
        LEFT JOIN t_campaign c ON c.template_catalog_id = tc.id
            AND c.status <> 'DELETED'
            AND (:startDate IS NULL OR c.created_at >= :startDate)
            AND (:endDate IS NULL OR c.created_at <= :endDate)
            AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
            AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:category AS TEXT) IS NULL OR tc.category = :category)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY tc.id, tc.name, tc.category, tc.language, tc.status
        ORDER BY avg_read_rate DESC, total_messages DESC
    """)
    Flux<TemplatePerformanceDto> getTemplatePerformanceFiltered(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String category,
            String canal,
            Boolean isScheduled,
            String source);

    @Query("""
        SELECT 
            a.id                                   AS agent_id,
            COALESCE(a.name, a.preferred_username, a.email, 'Sin asignar')   AS agent_name,
            a.preferred_username                   AS agent_username,
            a.email                                AS agent_email,
            COUNT(c.id)                            AS total_campaigns,
            COALESCE(SUM(c.total_messages),  0)    AS total_messages,
            COALESCE(SUM(c.sent_count),      0)    AS total_sent,
            COALESCE(SUM(c.delivered_count), 0)    AS total_delivered,
            COALESCE(SUM(c.read_count),      0)    AS total_read,
            COALESCE(SUM(c.responded_count), 0)    AS total_responded,
            COALESCE(SUM(c.failed_count),    0)    AS total_failed,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.delivered_count) * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                        AS avg_delivery_rate,
            CASE WHEN SUM(c.total_messages) > 0
                 THEN ROUND((SUM(c.read_count)      * 100.0) / SUM(c.total_messages), 1)
                 ELSE 0 END                        AS avg_read_rate,
            MAX(c.created_at)                      AS last_campaign_at
        FROM t_agent a
        LEFT JOIN t_campaign c ON c.agent_id = a.id
            AND c.status <> 'DELETED'
            AND (:startDate IS NULL OR c.created_at >= :startDate)
            AND (:endDate IS NULL OR c.created_at <= :endDate)
            AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
            AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)
        LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName))
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY a.id, a.name, a.preferred_username, a.email
        HAVING COUNT(c.id) > 0
        ORDER BY total_messages DESC
    """)
    Flux<AgentPerformanceDto> getAgentPerformanceFiltered(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String canal,
            Boolean isScheduled,
            String source);

    @Query("""
        SELECT bp.id AS business_phone_id,
               bp.phone_number AS phone_number,
               bp.name AS phone_name,
               d.name AS department_name,
               COUNT(c.id) AS total_campaigns,
               COALESCE(SUM(c.total_messages),0) AS total_messages,
               COALESCE(SUM(c.sent_count),0) AS total_sent,
               COALESCE(SUM(c.delivered_count),0) AS total_delivered,
               COALESCE(SUM(c.read_count),0) AS total_read,
               COALESCE(SUM(c.responded_count),0) AS total_responded,
               COALESCE(SUM(c.failed_count),0) AS total_failed,
               CASE WHEN SUM(c.total_messages) > 0 THEN ROUND((SUM(c.delivered_count) * 100.0) / SUM(c.total_messages), 1) ELSE 0 END AS avg_delivery_rate,
               CASE WHEN SUM(c.total_messages) > 0 THEN ROUND((SUM(c.read_count) * 100.0) / SUM(c.total_messages), 1) ELSE 0 END AS avg_read_rate,
               MAX(c.created_at) AS last_campaign_at
        FROM t_business_phone bp
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_template_catalog tc ON tc.business_phone_id = bp.id
        LEFT JOIN t_campaign c ON c.template_catalog_id = tc.id
            AND c.status <> 'DELETED'
            AND c.created_at BETWEEN :startDate AND :endDate
            AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
            AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY bp.id, bp.phone_number, bp.name, d.name
        ORDER BY total_messages DESC
    """)
    Flux<DepartmentPerformanceDto> getDepartmentPerformanceFiltered(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String departmentName,
            String canal,
            Boolean isScheduled,
            String source);

    /**
     * Errores: desde mv_error_analysis cuando source es null; con source, los mismos agregados
     * salen de t_campaign_detail (la vista no tiene source).
     */
    @Query("""
        SELECT error_code, error_description, occurrence_count,
               affected_campaigns, affected_recipients, last_seen_at
        FROM mv_error_analysis
        WHERE CAST(:source AS TEXT) IS NULL
        UNION ALL
        SELECT
            COALESCE(cd.error_code, 'UNKNOWN')     AS error_code,
            MAX(cd.error_description)              AS error_description,
            COUNT(*)                               AS occurrence_count,
            COUNT(DISTINCT cd.campaign_id)         AS affected_campaigns,
            COUNT(DISTINCT cd.recipient_phone)     AS affected_recipients,
            MAX(cd.failed_at)                      AS last_seen_at
        FROM t_campaign_detail cd
        JOIN t_campaign c ON cd.campaign_id = c.id
        WHERE CAST(:source AS TEXT) IS NOT NULL
          AND c.source = :source
          AND c.status <> 'DELETED'
          AND cd.message_status = 'FAILED'
        GROUP BY COALESCE(cd.error_code, 'UNKNOWN')
        ORDER BY occurrence_count DESC
        LIMIT :limit
    """)
    Flux<ErrorAnalysisDto> getTopErrors(int limit, String source);

    @Query("""
        SELECT error_code, error_description, occurrence_count,
               affected_campaigns, affected_recipients, last_seen_at
        FROM mv_error_analysis
        WHERE CAST(:source AS TEXT) IS NULL
        UNION ALL
        SELECT
            COALESCE(cd.error_code, 'UNKNOWN')     AS error_code,
            MAX(cd.error_description)              AS error_description,
            COUNT(*)                               AS occurrence_count,
            COUNT(DISTINCT cd.campaign_id)         AS affected_campaigns,
            COUNT(DISTINCT cd.recipient_phone)     AS affected_recipients,
            MAX(cd.failed_at)                      AS last_seen_at
        FROM t_campaign_detail cd
        JOIN t_campaign c ON cd.campaign_id = c.id
        WHERE CAST(:source AS TEXT) IS NOT NULL
          AND c.source = :source
          AND c.status <> 'DELETED'
          AND cd.message_status = 'FAILED'
        GROUP BY COALESCE(cd.error_code, 'UNKNOWN')
        ORDER BY occurrence_count DESC
    """)
    Flux<ErrorAnalysisDto> getAllErrors(String source);

    // ========== MÉTODOS PARA REFRESH DE VISTAS ==========

    /**
     * Refresh de mv_daily_stats
     */
    @Modifying
    @Query("REFRESH MATERIALIZED VIEW CONCURRENTLY mv_daily_stats")
    Mono<Void> refreshDailyStats();

    /**
     * Refresh de mv_template_performance
     */
    @Modifying
    @Query("REFRESH MATERIALIZED VIEW CONCURRENTLY mv_template_performance")
    Mono<Void> refreshTemplatePerformance();

    /**
     * Refresh de mv_agent_performance
     */
    @Modifying
    @Query("REFRESH MATERIALIZED VIEW CONCURRENTLY mv_agent_performance")
    Mono<Void> refreshAgentPerformance();

    /**
     * Refresh de mv_department_performance
     */
    @Modifying
    @Query("REFRESH MATERIALIZED VIEW CONCURRENTLY mv_department_performance")
    Mono<Void> refreshDepartmentPerformance();

    /**
     * Refresh de mv_error_analysis
     */
    @Modifying
    @Query("REFRESH MATERIALIZED VIEW CONCURRENTLY mv_error_analysis")
    Mono<Void> refreshErrorAnalysis();


    // =========================================================================
    // ANALÍTICA DE REPORTES PROGRAMADOS (Scheduled Reports)
    // =========================================================================

    /**
     * Análisis de Performance por Horario Programado (hora del día / día de la semana)
     */
    @Query("""
        SELECT 
            EXTRACT(HOUR FROM c.created_at) as hour_of_day,
            EXTRACT(DOW FROM c.created_at) as day_of_week,
            SUM(c.sent_count) as total_sent,
            SUM(c.read_count) as total_read,
            SUM(c.responded_count) as total_responded
        FROM t_campaign c
        JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.created_at BETWEEN :startDate AND :endDate
          AND c.is_scheduled = true
          AND c.status <> 'DELETED'
          AND (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY hour_of_day, day_of_week
        ORDER BY day_of_week, hour_of_day
    """)
    Flux<ScheduledTimingInsightDto> getScheduledTimingInsights(
            LocalDateTime startDate, LocalDateTime endDate, 
            String departmentName, String phoneNumber, String canal);

    /**
     * Proyección de Carga Futura (campañas programadas pendientes por día)
     */
    @Query("""
        SELECT 
            DATE(scheduled_date) as projection_date,
            COUNT(*) as pending_campaigns,
            SUM(total_messages) as pending_messages
        FROM t_campaign c
        JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.status = 'SCHEDULED'
          AND c.scheduled_date > NOW()
          AND (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY projection_date
        ORDER BY projection_date
    """)
    Flux<ScheduledProjectionDto> getScheduledProjections(
            String departmentName, String phoneNumber, String canal);

    /**
     * Salud Operativa de Automatizaciones (retraso promedio y cancelaciones)
     */
    @Query("""
        SELECT 
            AVG(GREATEST(EXTRACT(EPOCH FROM (c.created_at - c.scheduled_date)), 0)) as avg_processing_lag_seconds,
            COUNT(*) as total_scheduled,
            COUNT(NULLIF(c.status = 'CANCELLED', false)) as total_cancelled
        FROM t_campaign c
        JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.is_scheduled = true
          AND c.created_at BETWEEN :startDate AND :endDate
          AND (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
    """)
    Mono<ScheduledOperationalHealthDto> getScheduledOperationalHealth(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal);

    /**
     * Análisis de Fatiga por Recurrencia (tasas por ocurrencia dentro de cada serie)
     */
    @Query("""
        SELECT 
            series_id,
            tc.name as template_name,
            ROW_NUMBER() OVER(PARTITION BY series_id ORDER BY c.scheduled_date) as occurrence_number,
            CASE WHEN c.sent_count > 0 THEN (c.read_count * 100.0 / c.sent_count) ELSE 0 END as read_rate,
            CASE WHEN c.sent_count > 0 THEN (c.responded_count * 100.0 / c.sent_count) ELSE 0 END as response_rate
        FROM t_campaign c
        JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.series_id IS NOT NULL
          AND c.is_scheduled = true
          AND c.created_at BETWEEN :startDate AND :endDate
          AND (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        ORDER BY series_id, occurrence_number
    """)
    Flux<ScheduledRecurrenceFatigueDto> getScheduledRecurrenceFatigue(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal);

    /**
     * Lead Time de Planificación (tasas por rango de anticipación)
     */
    @Query("""
        SELECT 
            CASE 
                WHEN EXTRACT(EPOCH FROM (scheduled_date - created_at)) < 21600 THEN '0-6h'
                WHEN EXTRACT(EPOCH FROM (scheduled_date - created_at)) < 86400 THEN '6-24h'
                WHEN EXTRACT(EPOCH FROM (scheduled_date - created_at)) < 259200 THEN '1-3d'
                ELSE '3d+'
            END as lead_time_range,
            COUNT(*) as campaign_count,
            AVG(CASE WHEN sent_count > 0 THEN (read_count * 100.0 / sent_count) ELSE 0 END) as avg_read_rate,
            AVG(CASE WHEN sent_count > 0 THEN (responded_count * 100.0 / sent_count) ELSE 0 END) as avg_response_rate
        FROM t_campaign c
        JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
        JOIN t_business_phone bp ON tc.business_phone_id = bp.id
        LEFT JOIN t_department d ON bp.department_id = d.id
        LEFT JOIN t_channel ch ON c.channel_id = ch.id
        WHERE c.is_scheduled = true
          AND c.created_at BETWEEN :startDate AND :endDate
          AND (CAST(:departmentName AS TEXT) IS NULL OR d.name = :departmentName)
          AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
          AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal))
        GROUP BY lead_time_range
    """)
    Flux<ScheduledLeadTimeDto> getScheduledLeadTimeAnalysis(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal);

    /**
     * Row for getGlobalFunnelRaw. Every query column goes through COALESCE(SUM(...), 0), so when
     * no campaign matches the filters the query still returns one row, with zeros rather than
     * nulls. The snake_case aliases (total_messages, total_sent and so on) are expected to map
     * onto these camelCase properties. Renaming an alias or a field without the other leaves that
     * property null.
     */
    class FunnelRawRow {
        /**
         * Long fits the SUM of integer count columns. Even so, a caller that builds the row by
         * hand through the all-args constructor may pass null, and equals and hashCode treat null
         * as a value of its own.
         */
        private Long totalMessages;
        private Long totalSent;
        private Long totalDelivered;
        private Long totalRead;
        private Long totalResponded;
        /**
         * Failed is summed separately from sent, delivered, read and responded. Nothing in the
         * query makes these counts add up to totalMessages, so a caller should not derive one from
         * the others.
         */
        private Long totalFailed;
        public Long getTotalMessages() {
            return this.totalMessages;
        }
        public Long getTotalSent() {
            return this.totalSent;
        }
        public Long getTotalDelivered() {
            return this.totalDelivered;
        }
        public Long getTotalRead() {
            return this.totalRead;
        }
        public Long getTotalResponded() {
            return this.totalResponded;
        }
        public Long getTotalFailed() {
            return this.totalFailed;
        }
        public void setTotalMessages(final Long totalMessages) {
            this.totalMessages = totalMessages;
        }
        public void setTotalSent(final Long totalSent) {
            this.totalSent = totalSent;
        }
        public void setTotalDelivered(final Long totalDelivered) {
            this.totalDelivered = totalDelivered;
        }
        public void setTotalRead(final Long totalRead) {
            this.totalRead = totalRead;
        }
        public void setTotalResponded(final Long totalResponded) {
            this.totalResponded = totalResponded;
        }
        public void setTotalFailed(final Long totalFailed) {
            this.totalFailed = totalFailed;
        }
        /**
         * Equality compares all six totals by value, with null equal only to null. Two rows from
         * different date ranges with the same sums are therefore equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof FunnelRawRow)) return false;
            final FunnelRawRow other = (FunnelRawRow) o;
            // The canEqual check keeps equals symmetric if a subclass overrides canEqual. A
            // subclass that adds fields must override both methods, or it will compare equal to a
            // plain FunnelRawRow.
            if (!other.canEqual((Object) this)) return false;
            final Object this$totalMessages = this.getTotalMessages();
            final Object other$totalMessages = other.getTotalMessages();
            if (this$totalMessages == null ? other$totalMessages != null : !this$totalMessages.equals(other$totalMessages)) return false;
            final Object this$totalSent = this.getTotalSent();
            final Object other$totalSent = other.getTotalSent();
            if (this$totalSent == null ? other$totalSent != null : !this$totalSent.equals(other$totalSent)) return false;
            final Object this$totalDelivered = this.getTotalDelivered();
            final Object other$totalDelivered = other.getTotalDelivered();
            if (this$totalDelivered == null ? other$totalDelivered != null : !this$totalDelivered.equals(other$totalDelivered)) return false;
            final Object this$totalRead = this.getTotalRead();
            final Object other$totalRead = other.getTotalRead();
            if (this$totalRead == null ? other$totalRead != null : !this$totalRead.equals(other$totalRead)) return false;
            final Object this$totalResponded = this.getTotalResponded();
            final Object other$totalResponded = other.getTotalResponded();
            if (this$totalResponded == null ? other$totalResponded != null : !this$totalResponded.equals(other$totalResponded)) return false;
            final Object this$totalFailed = this.getTotalFailed();
            final Object other$totalFailed = other.getTotalFailed();
            if (this$totalFailed == null ? other$totalFailed != null : !this$totalFailed.equals(other$totalFailed)) return false;
            return true;
        }
        protected boolean canEqual(final Object other) {
            return other instanceof FunnelRawRow;
        }
        /**
         * Hash uses the same fields as equals, so equal rows hash alike. A null field adds the
         * constant 43 instead of a field hash. For example, all six fields null gives
         * ((1*59+43)*59+43)... repeated six times.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $totalMessages = this.getTotalMessages();
            result = result * PRIME + ($totalMessages == null ? 43 : $totalMessages.hashCode());
            final Object $totalSent = this.getTotalSent();
            result = result * PRIME + ($totalSent == null ? 43 : $totalSent.hashCode());
            final Object $totalDelivered = this.getTotalDelivered();
            result = result * PRIME + ($totalDelivered == null ? 43 : $totalDelivered.hashCode());
            final Object $totalRead = this.getTotalRead();
            result = result * PRIME + ($totalRead == null ? 43 : $totalRead.hashCode());
            final Object $totalResponded = this.getTotalResponded();
            result = result * PRIME + ($totalResponded == null ? 43 : $totalResponded.hashCode());
            final Object $totalFailed = this.getTotalFailed();
            result = result * PRIME + ($totalFailed == null ? 43 : $totalFailed.hashCode());
            return result;
        }
        @Override
        public String toString() {
            return "ReportViewRepository.FunnelRawRow(totalMessages=" + this.getTotalMessages() + ", totalSent=" + this.getTotalSent() + ", totalDelivered=" + this.getTotalDelivered()
                    + ", totalRead=" + this.getTotalRead() + ", totalResponded=" + this.getTotalResponded() + ", totalFailed=" + this.getTotalFailed() + ")";
        }
        /**
         * The no-args constructor plus setters let the row mapper build the object and fill it
         * column by column. Removing it can break mapping from the query result.
         */
        public FunnelRawRow() {
        }
        /**
         * Arguments are positional, in the order messages, sent, delivered, read, responded,
         * failed. Swapping two of them compiles silently, since every parameter is a Long.
         */
        public FunnelRawRow(final Long totalMessages, final Long totalSent, final Long totalDelivered, final Long totalRead, final Long totalResponded, final Long totalFailed) {
            this.totalMessages = totalMessages;
            this.totalSent = totalSent;
            this.totalDelivered = totalDelivered;
            this.totalRead = totalRead;
            this.totalResponded = totalResponded;
            this.totalFailed = totalFailed;
        }
    }

    /**
     * Row shared by getGlobalFunnelTimingsRaw and getGlobalFunnelTimingsRawFiltered. Both queries
     * must keep the same aliases so they map onto the same fields.
     */
    class FunnelTimingsRawRow {
        /**
         * Unlike the funnel counts, these averages are not wrapped in COALESCE. AVG over zero
         * non-null values yields SQL NULL, so each average is null when no matching campaign has
         * that timing. Callers must handle null rather than assume 0.0.
         */
        private Double avgSecondsToDeliver;
        private Double avgSecondsToRead;
        private Double avgSecondsToRespond;
        private Double avgTotalJourneySeconds;
        /**
         * Each sample size is COUNT of the matching seconds column, which counts only non-null
         * values. It is 0, never null, even when the average above is null. For example, three
         * campaigns with only one read time give sampleSizeRead 1, and avgSecondsToRead is that
         * single value.
         */
        private Long sampleSizeDeliver;
        private Long sampleSizeRead;
        private Long sampleSizeRespond;
        /**
         * A null average together with a sample size of 0 means there was no data. A non-null
         * average comes from at least one sample.
         */
        public Double getAvgSecondsToDeliver() {
            return this.avgSecondsToDeliver;
        }
        public Double getAvgSecondsToRead() {
            return this.avgSecondsToRead;
        }
        public Double getAvgSecondsToRespond() {
            return this.avgSecondsToRespond;
        }
        public Double getAvgTotalJourneySeconds() {
            return this.avgTotalJourneySeconds;
        }
        public Long getSampleSizeDeliver() {
            return this.sampleSizeDeliver;
        }
        public Long getSampleSizeRead() {
            return this.sampleSizeRead;
        }
        public Long getSampleSizeRespond() {
            return this.sampleSizeRespond;
        }
        public void setAvgSecondsToDeliver(final Double avgSecondsToDeliver) {
            this.avgSecondsToDeliver = avgSecondsToDeliver;
        }
        public void setAvgSecondsToRead(final Double avgSecondsToRead) {
            this.avgSecondsToRead = avgSecondsToRead;
        }
        public void setAvgSecondsToRespond(final Double avgSecondsToRespond) {
            this.avgSecondsToRespond = avgSecondsToRespond;
        }
        public void setAvgTotalJourneySeconds(final Double avgTotalJourneySeconds) {
            this.avgTotalJourneySeconds = avgTotalJourneySeconds;
        }
        public void setSampleSizeDeliver(final Long sampleSizeDeliver) {
            this.sampleSizeDeliver = sampleSizeDeliver;
        }
        public void setSampleSizeRead(final Long sampleSizeRead) {
            this.sampleSizeRead = sampleSizeRead;
        }
        public void setSampleSizeRespond(final Long sampleSizeRespond) {
            this.sampleSizeRespond = sampleSizeRespond;
        }
        /**
         * Double values are compared with Double.equals. NaN therefore equals NaN, while 0.0 and
         * -0.0 are unequal. Averages that differ only in rounding make two rows unequal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof FunnelTimingsRawRow)) return false;
            final FunnelTimingsRawRow other = (FunnelTimingsRawRow) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$avgSecondsToDeliver = this.getAvgSecondsToDeliver();
            final Object other$avgSecondsToDeliver = other.getAvgSecondsToDeliver();
            if (this$avgSecondsToDeliver == null ? other$avgSecondsToDeliver != null : !this$avgSecondsToDeliver.equals(other$avgSecondsToDeliver)) return false;
            final Object this$avgSecondsToRead = this.getAvgSecondsToRead();
            final Object other$avgSecondsToRead = other.getAvgSecondsToRead();
            if (this$avgSecondsToRead == null ? other$avgSecondsToRead != null : !this$avgSecondsToRead.equals(other$avgSecondsToRead)) return false;
            final Object this$avgSecondsToRespond = this.getAvgSecondsToRespond();
            final Object other$avgSecondsToRespond = other.getAvgSecondsToRespond();
            if (this$avgSecondsToRespond == null ? other$avgSecondsToRespond != null : !this$avgSecondsToRespond.equals(other$avgSecondsToRespond)) return false;
            final Object this$avgTotalJourneySeconds = this.getAvgTotalJourneySeconds();
            final Object other$avgTotalJourneySeconds = other.getAvgTotalJourneySeconds();
            if (this$avgTotalJourneySeconds == null ? other$avgTotalJourneySeconds != null : !this$avgTotalJourneySeconds.equals(other$avgTotalJourneySeconds)) return false;
            final Object this$sampleSizeDeliver = this.getSampleSizeDeliver();
            final Object other$sampleSizeDeliver = other.getSampleSizeDeliver();
            if (this$sampleSizeDeliver == null ? other$sampleSizeDeliver != null : !this$sampleSizeDeliver.equals(other$sampleSizeDeliver)) return false;
            final Object this$sampleSizeRead = this.getSampleSizeRead();
            final Object other$sampleSizeRead = other.getSampleSizeRead();
            if (this$sampleSizeRead == null ? other$sampleSizeRead != null : !this$sampleSizeRead.equals(other$sampleSizeRead)) return false;
            final Object this$sampleSizeRespond = this.getSampleSizeRespond();
            final Object other$sampleSizeRespond = other.getSampleSizeRespond();
            if (this$sampleSizeRespond == null ? other$sampleSizeRespond != null : !this$sampleSizeRespond.equals(other$sampleSizeRespond)) return false;
            return true;
        }
        protected boolean canEqual(final Object other) {
            return other instanceof FunnelTimingsRawRow;
        }
        /**
         * Hash mixes the seven fields in declaration order, with multiplier 59 and 43 for null,
         * consistent with equals. Adding a field means updating equals, hashCode and toString
         * together.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $avgSecondsToDeliver = this.getAvgSecondsToDeliver();
            result = result * PRIME + ($avgSecondsToDeliver == null ? 43 : $avgSecondsToDeliver.hashCode());
            final Object $avgSecondsToRead = this.getAvgSecondsToRead();
            result = result * PRIME + ($avgSecondsToRead == null ? 43 : $avgSecondsToRead.hashCode());
            final Object $avgSecondsToRespond = this.getAvgSecondsToRespond();
            result = result * PRIME + ($avgSecondsToRespond == null ? 43 : $avgSecondsToRespond.hashCode());
            final Object $avgTotalJourneySeconds = this.getAvgTotalJourneySeconds();
            result = result * PRIME + ($avgTotalJourneySeconds == null ? 43 : $avgTotalJourneySeconds.hashCode());
            final Object $sampleSizeDeliver = this.getSampleSizeDeliver();
            result = result * PRIME + ($sampleSizeDeliver == null ? 43 : $sampleSizeDeliver.hashCode());
            final Object $sampleSizeRead = this.getSampleSizeRead();
            result = result * PRIME + ($sampleSizeRead == null ? 43 : $sampleSizeRead.hashCode());
            final Object $sampleSizeRespond = this.getSampleSizeRespond();
            result = result * PRIME + ($sampleSizeRespond == null ? 43 : $sampleSizeRespond.hashCode());
            return result;
        }
        @Override
        public String toString() {
            return "ReportViewRepository.FunnelTimingsRawRow(avgSecondsToDeliver=" + this.getAvgSecondsToDeliver() + ", avgSecondsToRead=" + this.getAvgSecondsToRead() + ", avgSecondsToRespond="
                    + this.getAvgSecondsToRespond() + ", avgTotalJourneySeconds=" + this.getAvgTotalJourneySeconds() + ", sampleSizeDeliver=" + this.getSampleSizeDeliver() + ", sampleSizeRead="
                    + this.getSampleSizeRead() + ", sampleSizeRespond=" + this.getSampleSizeRespond() + ")";
        }
        /**
         * The no-args constructor is needed so the row can be filled through the setters during
         * result mapping.
         */
        public FunnelTimingsRawRow() {
        }
        /**
         * Parameters are four Double averages, in the order deliver, read, respond, journey,
         * followed by three Long sample sizes, in the order deliver, read, respond. Only the types
         * catch misordering between the two groups, not within a group.
         */
        public FunnelTimingsRawRow(final Double avgSecondsToDeliver, final Double avgSecondsToRead, final Double avgSecondsToRespond, final Double avgTotalJourneySeconds, final Long sampleSizeDeliver,
                final Long sampleSizeRead, final Long sampleSizeRespond) {
            this.avgSecondsToDeliver = avgSecondsToDeliver;
            this.avgSecondsToRead = avgSecondsToRead;
            this.avgSecondsToRespond = avgSecondsToRespond;
            this.avgTotalJourneySeconds = avgTotalJourneySeconds;
            this.sampleSizeDeliver = sampleSizeDeliver;
            this.sampleSizeRead = sampleSizeRead;
            this.sampleSizeRespond = sampleSizeRespond;
        }
    }
}
