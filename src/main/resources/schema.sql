-- Schema of the campaign service (PostgreSQL), applied at every start (spring.sql.init); every
-- statement is idempotent.

-- tables of entity.Agent, AgentDailySummary, BusinessPhone, Campaign, CampaignDetail,
-- CampaignSchedule, CampaignAsset (t_campaign_files), TemplateCatalog, and the view
-- v_campaign_detail_timings (read by ReportViewRepository).
-- BulkRecipient and RecipientStatus are not tables: they live in memory on Campaign (@Transient).

CREATE TABLE IF NOT EXISTS t_business_phone (
    id                        BIGSERIAL PRIMARY KEY,
    name                      VARCHAR(255),
    description               TEXT,
    phone_number              VARCHAR(30),
    verified_name             VARCHAR(255),
    display_phone_number      VARCHAR(30),
    waba_id                   VARCHAR(100),
    phone_id                  VARCHAR(100),
    app_id                    VARCHAR(100),
    api_token                 TEXT,
    verify_token              VARCHAR(255),
    app_secret                VARCHAR(255),
    department_id             BIGINT,
    status                    VARCHAR(30) DEFAULT 'ACTIVE',
    health_status             VARCHAR(30),
    messaging_limit_tier      VARCHAR(50),
    daily_limit               INTEGER,
    auto_sync_limits          BOOLEAN DEFAULT TRUE,
    daily_instant_sent        INTEGER DEFAULT 0,
    daily_programmed_reserved INTEGER DEFAULT 0,
    daily_capacity_date       DATE,
    last_error_code           VARCHAR(50),
    last_error_message        TEXT,
    cool_down_until           TIMESTAMP,
    created_at                TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at                TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_agent (
    id                                  BIGSERIAL PRIMARY KEY,
    business_phone_id                   BIGINT,
    preferred_username                  VARCHAR(255),
    source                              VARCHAR(100),
    email                               VARCHAR(255),
    name                                VARCHAR(255),
    empresa                             VARCHAR(255),
    given_name                          VARCHAR(255),
    family_name                         VARCHAR(255),
    status                              VARCHAR(30) DEFAULT 'ACTIVE',
    current_daily_individual            INTEGER DEFAULT 0,
    current_daily_bulk                  INTEGER DEFAULT 0,
    current_daily_instant_total         INTEGER DEFAULT 0,
    current_daily_programmed_individual INTEGER DEFAULT 0,
    current_daily_programmed_bulk       INTEGER DEFAULT 0,
    current_daily_programmed_total      INTEGER DEFAULT 0,
    current_total_sends                 INTEGER DEFAULT 0,
    max_daily_individual                INTEGER,
    max_daily_bulk                      INTEGER,
    max_daily_instant_total             INTEGER,
    max_daily_programmed_individual     INTEGER,
    max_daily_programmed_bulk           INTEGER,
    max_daily_programmed_total          INTEGER,
    max_total_sends                     INTEGER,
    use_instant_total                   BOOLEAN DEFAULT FALSE,
    use_programmed_total                BOOLEAN DEFAULT FALSE,
    last_reset_date                     DATE,
    created_at                          TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at                          TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
ALTER TABLE t_agent ADD COLUMN IF NOT EXISTS version BIGINT NOT NULL DEFAULT 0;
CREATE UNIQUE INDEX IF NOT EXISTS ux_t_agent_user ON t_agent (business_phone_id, preferred_username, source)
    NULLS NOT DISTINCT WHERE status <> 'DELETED';

CREATE TABLE IF NOT EXISTS t_agent_daily_summary (
    id                              BIGSERIAL PRIMARY KEY,
    agent_id                        BIGINT,
    business_phone_id               BIGINT,
    source                          VARCHAR(100),
    summary_date                    DATE,
    individual_sent                 INTEGER DEFAULT 0,
    bulk_sent                       INTEGER DEFAULT 0,
    total_sent                      INTEGER DEFAULT 0,
    instant_total_sent              INTEGER DEFAULT 0,
    programmed_individual_sent      INTEGER DEFAULT 0,
    programmed_bulk_sent            INTEGER DEFAULT 0,
    programmed_total_sent           INTEGER DEFAULT 0,
    max_daily_individual            INTEGER,
    max_daily_bulk                  INTEGER,
    max_daily_instant_total         INTEGER,
    max_daily_programmed_individual INTEGER,
    max_daily_programmed_bulk       INTEGER,
    max_daily_programmed_total      INTEGER,
    max_total_sends                 INTEGER,
    created_at                      TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_template_catalog (
    id                         BIGSERIAL PRIMARY KEY,
    business_phone_id          BIGINT,
    meta_id                    VARCHAR(100),
    name                       VARCHAR(512),
    language                   VARCHAR(20),
    category                   VARCHAR(50),
    status                     VARCHAR(30),
    quality_score              VARCHAR(30),
    components                 JSONB,
    header_type                VARCHAR(30),
    metadata                   JSONB,
    idempotency_key            VARCHAR(255),
    flow_id                    BIGINT,
    flow_navigate_screen       VARCHAR(255),
    requires_response_default  BOOLEAN,
    store_response_default     BOOLEAN,
    response_condition_default TEXT,
    header_location_lat        VARCHAR(50),
    header_location_lon        VARCHAR(50),
    header_location_name       VARCHAR(255),
    header_location_address    TEXT,
    last_sync_at               TIMESTAMP,
    created_at                 TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at                 TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- CampaignAsset
CREATE TABLE IF NOT EXISTS t_campaign_files (
    id                  BIGSERIAL PRIMARY KEY,
    template_catalog_id BIGINT,
    template_name       VARCHAR(512),
    file_name           VARCHAR(255),
    file_url            TEXT,
    file_type           VARCHAR(100),
    asset_key           VARCHAR(255),
    asset_value         TEXT,
    source              VARCHAR(100),
    status              VARCHAR(30) DEFAULT 'ACTIVE',
    created_at          TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- user_name (CampaignDetailRepository.findUserNameByDetailId) and scheduled_date
-- (ReportViewRepository's scheduled reports) are read by queries only; no entity field writes them.
CREATE TABLE IF NOT EXISTS t_campaign (
    id                  BIGSERIAL PRIMARY KEY,
    agent_id            BIGINT,
    template_catalog_id BIGINT,
    channel_id          BIGINT,
    status              VARCHAR(30),
    source              VARCHAR(100),
    idempotency_key     VARCHAR(255),
    cancel_reason       TEXT,
    is_scheduled        BOOLEAN DEFAULT FALSE,
    series_id           BIGINT,
    parent_id           BIGINT,
    requires_response   BOOLEAN,
    store_response      BOOLEAN,
    response_condition  TEXT,
    message_template    JSONB,
    message_analytics   JSONB,
    total_messages      INTEGER DEFAULT 0,
    sent_count          INTEGER DEFAULT 0,
    delivered_count     INTEGER DEFAULT 0,
    read_count          INTEGER DEFAULT 0,
    responded_count     INTEGER DEFAULT 0,
    failed_count        INTEGER DEFAULT 0,
    user_name           VARCHAR(255),
    scheduled_date      TIMESTAMP,
    created_at          TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at          TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- client_id is INTEGER: entity.Client's id is an Integer.
CREATE TABLE IF NOT EXISTS t_campaign_detail (
    id                   BIGSERIAL PRIMARY KEY,
    campaign_id          BIGINT,
    client_id            INTEGER,
    recipient_phone      VARCHAR(30),
    message_id           VARCHAR(255),
    message_status       VARCHAR(30),
    message_content      JSONB,
    contexto             JSONB,
    sent_at              TIMESTAMP,
    delivered_at         TIMESTAMP,
    read_at              TIMESTAMP,
    responded_at         TIMESTAMP,
    failed_at            TIMESTAMP,
    response_message     TEXT,
    response_raw_payload JSONB,
    error_code           VARCHAR(50),
    error_description    TEXT,
    created_at           TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at           TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE INDEX IF NOT EXISTS idx_t_campaign_detail_campaign_id ON t_campaign_detail (campaign_id);

CREATE INDEX IF NOT EXISTS idx_t_campaign_detail_message_id ON t_campaign_detail (message_id);

CREATE TABLE IF NOT EXISTS t_campaign_schedule (
    id                  BIGSERIAL PRIMARY KEY,
    campaign_id         BIGINT,
    scheduled_at        TIMESTAMP,
    recurrence_type     VARCHAR(30),
    recurrence_interval INTEGER,
    start_date          TIMESTAMP,
    end_date            TIMESTAMP,
    status              VARCHAR(30),
    created_at          TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at          TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Seconds between the status stamps of each sent message: sent -> delivered, delivered (or sent)
-- -> read, read (or the last earlier stamp) -> responded, and sent -> last stamp.
CREATE OR REPLACE VIEW v_campaign_detail_timings AS
SELECT
    cd.id          AS campaign_detail_id,
    cd.campaign_id AS campaign_id,
    CAST(EXTRACT(EPOCH FROM (cd.delivered_at - cd.sent_at)) AS DOUBLE PRECISION) AS seconds_to_deliver,
    CAST(EXTRACT(EPOCH FROM (cd.read_at - COALESCE(cd.delivered_at, cd.sent_at))) AS DOUBLE PRECISION) AS seconds_to_read,
    CAST(EXTRACT(EPOCH FROM (cd.responded_at - COALESCE(cd.read_at, cd.delivered_at, cd.sent_at))) AS DOUBLE PRECISION) AS seconds_to_respond,
    CAST(EXTRACT(EPOCH FROM (COALESCE(cd.responded_at, cd.read_at, cd.delivered_at) - cd.sent_at)) AS DOUBLE PRECISION) AS total_journey_seconds
FROM t_campaign_detail cd
WHERE cd.sent_at IS NOT NULL;

-- tables for entity Channel, Department, Flow, FlowResponse, IncomingApiErrorLog, ApiErrorLog,
-- MessageStatusHistory, MetaRawLog, OperationAudit, WebhookErrorLog, WebhookWhatsapp,
-- IntegrationClient, AllowedSource

CREATE TABLE IF NOT EXISTS t_channel (
    id BIGSERIAL PRIMARY KEY,
    channel VARCHAR(255),
    value VARCHAR(255),
    business_phone_id BIGINT,
    status VARCHAR(20) DEFAULT 'ACTIVE',
    integration_enabled BOOLEAN DEFAULT FALSE,
    crm_flow_enabled BOOLEAN DEFAULT FALSE,
    updated_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_department (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    description VARCHAR(500),
    status VARCHAR(20) DEFAULT 'ACTIVE',
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_flow (
    id BIGSERIAL PRIMARY KEY,
    business_phone_id BIGINT,
    meta_flow_id VARCHAR(100),
    name VARCHAR(255),
    status VARCHAR(20),
    categories JSONB,
    flow_json JSONB,
    json_version VARCHAR(20),
    last_sync_at TIMESTAMP,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_flow_response (
    id BIGSERIAL PRIMARY KEY,
    business_phone_id BIGINT,
    flow_id BIGINT,
    campaign_detail_id BIGINT,
    contact_phone VARCHAR(50),
    flow_token VARCHAR(255),
    flow_name VARCHAR(255),
    response_json JSONB,
    wamid VARCHAR(255),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_incoming_api_error_log (
    id BIGSERIAL PRIMARY KEY,
    method VARCHAR(20),
    path TEXT,
    client_ip VARCHAR(100),
    error_message TEXT,
    status_code INTEGER,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_api_error_log (
    id BIGSERIAL PRIMARY KEY,
    api_target VARCHAR(50),
    method VARCHAR(20),
    endpoint TEXT,
    request_payload TEXT,
    response_payload TEXT,
    status_code INTEGER,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_message_status_history (
    id BIGSERIAL PRIMARY KEY,
    message_id VARCHAR(255),
    status VARCHAR(30),
    error_code VARCHAR(50),
    error_description TEXT,
    raw_payload JSONB,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_meta_raw_log (
    id BIGSERIAL PRIMARY KEY,
    campaign_id BIGINT,
    recipient_phone VARCHAR(100),
    method VARCHAR(20),
    endpoint TEXT,
    request_payload JSONB,
    response_payload JSONB,
    status_code INTEGER,
    wamid VARCHAR(255),
    source VARCHAR(100),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_operation_audit (
    id BIGSERIAL PRIMARY KEY,
    user_name VARCHAR(255),
    operation_type VARCHAR(100),
    target_id VARCHAR(255),
    status VARCHAR(20),
    details TEXT,
    source VARCHAR(100),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_webhook_error_log (
    id BIGSERIAL PRIMARY KEY,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_webhook_whatsapp (
    id BIGSERIAL PRIMARY KEY,
    business_phone_id BIGINT,
    source VARCHAR(100),
    status VARCHAR(20),
    webhook_url TEXT,
    api_key VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_integration_client (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    api_key VARCHAR(255),
    preferred_username VARCHAR(255),
    description TEXT,
    status VARCHAR(20) DEFAULT 'ACTIVE',
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_source_whitelist (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(100),
    description TEXT,
    status VARCHAR(20) DEFAULT 'ACTIVE',
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP
);

-- channels (entity.Channels), t_client (entity.Client, ClientRepository, CampaignDetailRepository joins),
-- t_history_message (entity.HistoryMessage) with the view vw_detail_history_conversations
-- (entity.VwReportHistoryMessage), and the older columns of t_business_phone (entity.TBusinessPhone,
-- BusinessPhoneDAO, BusinessPhoneRepository.getStateServer4notify/findIdByPhoneId/findByPhoneBusinessId).
-- The ALTER TABLE statements must run after the CREATE TABLE of t_business_phone.

CREATE TABLE IF NOT EXISTS channels (
    id BIGSERIAL PRIMARY KEY,
    channel VARCHAR(100),
    value VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_client (
    id SERIAL PRIMARY KEY,
    business_phone_id BIGINT,
    identification VARCHAR(50),
    full_name VARCHAR(255),
    primary_phone VARCHAR(30),
    status VARCHAR(20) DEFAULT 'ACTIVE',
    is_blocked BOOLEAN DEFAULT FALSE,
    messages_sent BIGINT DEFAULT 0,
    messages_delivered BIGINT DEFAULT 0,
    messages_read BIGINT DEFAULT 0,
    messages_failed BIGINT DEFAULT 0,
    response_count INTEGER DEFAULT 0,
    last_response_at TIMESTAMP,
    delivery_success_rate NUMERIC(5,2),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE UNIQUE INDEX IF NOT EXISTS ux_t_client_phone ON t_client (business_phone_id, primary_phone) WHERE status <> 'DELETED';

CREATE TABLE IF NOT EXISTS t_history_message (
    id BIGSERIAL PRIMARY KEY,
    phone_id VARCHAR(30),
    nick VARCHAR(255),
    message TEXT,
    type VARCHAR(30),
    rol VARCHAR(30),
    message_type_mode VARCHAR(30),
    campaign_id BIGINT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE OR REPLACE VIEW vw_detail_history_conversations AS
SELECT
    hm.id                     AS conversation_id,
    hm.phone_id               AS id_platform,
    CAST(NULL AS VARCHAR(255)) AS message_meta_id,
    hm.message_type_mode      AS message_type_mode,
    hm.created_at             AS created_at,
    CAST('whatsapp' AS VARCHAR(30)) AS platform,
    hm.nick                   AS nick,
    hm.message                AS message,
    hm.type                   AS type,
    hm.rol                    AS rol
FROM t_history_message hm;

ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS phone_id VARCHAR(100);
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS phone_name VARCHAR(255);
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS phone_number VARCHAR(30);
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS phone_business_id VARCHAR(100);
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS base_path VARCHAR(255);
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS active BOOLEAN;
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS online BOOLEAN;
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS description VARCHAR(500);
ALTER TABLE t_business_phone ADD COLUMN IF NOT EXISTS updated_at TIMESTAMP;

-- materialized views read and refreshed by ReportViewRepository
-- (mv_daily_stats, mv_template_performance, mv_agent_performance, mv_department_performance,
-- mv_error_analysis). v_campaign_detail_timings is defined above. CampaignRepository and
-- CampaignDetailRepository read no view.
-- Each view has a unique index on plain columns: REFRESH MATERIALIZED VIEW CONCURRENTLY needs one.
-- Base-table columns these views need:
--   t_campaign:         id, template_catalog_id, agent_id, status, created_at, total_messages,
--                       sent_count, delivered_count, read_count, responded_count, failed_count
--                       (the repository queries also use channel_id, is_scheduled, source)
--   t_campaign_detail:  campaign_id, message_status, error_code, error_description, failed_at,
--                       recipient_phone
--   t_template_catalog: id, name, category, language, status, business_phone_id
--   t_agent:            id, name, preferred_username, email
--   t_business_phone:   id, phone_number, name, department_id
--   t_department:       id, name
--   (the repository queries also use t_channel.id and t_channel.channel)
-- Further columns the report @Query strings (not the views) read, for the same check:
--   t_campaign: series_id, parent_id, user_name, scheduled_date (scheduled_date only in the
--               004 getScheduled* methods of ReportViewRepository, which nothing calls)
--   t_campaign_detail: id, client_id, created_at, sent_at, delivered_at, read_at, responded_at
--   t_campaign_schedule: campaign_id, created_at, scheduled_at, start_date, end_date,
--               recurrence_type, recurrence_interval, status
--   t_business_phone: display_phone_number      t_client: id, primary_phone

CREATE MATERIALIZED VIEW IF NOT EXISTS mv_daily_stats AS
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
WHERE c.status <> 'DELETED'
GROUP BY DATE(c.created_at);

CREATE UNIQUE INDEX IF NOT EXISTS ux_mv_daily_stats ON mv_daily_stats (stat_date);

CREATE MATERIALIZED VIEW IF NOT EXISTS mv_template_performance AS
SELECT
    tc.id                                  AS template_catalog_id,
    tc.name                                AS template_name,
    tc.category                            AS template_category,
    tc.language                            AS template_language,
    tc.status                              AS template_status,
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
    CASE WHEN SUM(c.total_messages) > 0
         THEN ROUND((SUM(c.responded_count) * 100.0) / SUM(c.total_messages), 1)
         ELSE 0 END                        AS avg_response_rate,
    MAX(c.created_at)                      AS last_used_at
FROM t_template_catalog tc
LEFT JOIN t_campaign c ON c.template_catalog_id = tc.id AND c.status <> 'DELETED'
GROUP BY tc.id, tc.name, tc.category, tc.language, tc.status;

CREATE UNIQUE INDEX IF NOT EXISTS ux_mv_template_performance ON mv_template_performance (template_catalog_id);

CREATE MATERIALIZED VIEW IF NOT EXISTS mv_agent_performance AS
SELECT
    a.id                                   AS agent_id,
    COALESCE(a.name, a.preferred_username, a.email, 'Sin asignar') AS agent_name,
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
LEFT JOIN t_campaign c ON c.agent_id = a.id AND c.status <> 'DELETED'
GROUP BY a.id, a.name, a.preferred_username, a.email
HAVING COUNT(c.id) > 0;

CREATE UNIQUE INDEX IF NOT EXISTS ux_mv_agent_performance ON mv_agent_performance (agent_id);

CREATE MATERIALIZED VIEW IF NOT EXISTS mv_department_performance AS
SELECT
    bp.id                                  AS business_phone_id,
    bp.phone_number                        AS phone_number,
    bp.name                                AS phone_name,
    d.name                                 AS department_name,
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
FROM t_business_phone bp
LEFT JOIN t_department d ON bp.department_id = d.id
LEFT JOIN t_template_catalog tc ON tc.business_phone_id = bp.id
LEFT JOIN t_campaign c ON c.template_catalog_id = tc.id AND c.status <> 'DELETED'
GROUP BY bp.id, bp.phone_number, bp.name, d.name;

CREATE UNIQUE INDEX IF NOT EXISTS ux_mv_department_performance ON mv_department_performance (business_phone_id);

CREATE MATERIALIZED VIEW IF NOT EXISTS mv_error_analysis AS
SELECT
    COALESCE(cd.error_code, 'UNKNOWN')     AS error_code,
    MAX(cd.error_description)              AS error_description,
    COUNT(*)                               AS occurrence_count,
    COUNT(DISTINCT cd.campaign_id)         AS affected_campaigns,
    COUNT(DISTINCT cd.recipient_phone)     AS affected_recipients,
    MAX(cd.failed_at)                      AS last_seen_at
FROM t_campaign_detail cd
JOIN t_campaign c ON cd.campaign_id = c.id
WHERE c.status <> 'DELETED'
  AND cd.message_status = 'FAILED'
GROUP BY COALESCE(cd.error_code, 'UNKNOWN');

CREATE UNIQUE INDEX IF NOT EXISTS ux_mv_error_analysis ON mv_error_analysis (error_code);

-- Older column written by the older webhook code (CampaignDetailRepository.updateDeliveredById).
ALTER TABLE t_campaign_detail ADD COLUMN IF NOT EXISTS delivered BOOLEAN;
