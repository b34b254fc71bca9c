/*
 * Translates campaign data between the REST layer and the persistence entities. On the way in,
 * toEntity and the build methods create new Campaign objects. They derive status and the scheduled
 * flag from whether a scheduling time or flag is present. Each BulkRecipientDto becomes a
 * BulkRecipient through the private toBulkRecipient. On the way out, the toDto overloads flatten
 * Campaign and CampaignDetail into response DTOs, converting the embedded schedule and recipient
 * statuses along the way, while toRecipientStatus and toStatusDto carry the same five
 * per-recipient fields between CampaignDetail, RecipientStatus and RecipientStatusDto.
 */
package com.lanvedor.campaign.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.BulkRecipientDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.CampaignRequestDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.RecipientStatusDto;
import com.lanvedor.campaign.dto.ScheduleResponseDto;
import com.lanvedor.campaign.entity.BulkRecipient;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.CampaignSchedule;
import com.lanvedor.campaign.entity.RecipientStatus;
import com.lanvedor.campaign.utils.TemplateUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class CampaignMapper {

    // ── Entrada: REST API → Entidad ───────────────────────────────────────────

    public Campaign toEntity(CampaignRequestDto dto, Long resolvedClientId, String channelCode,
                              Long templateCatalogId, boolean isScheduled, Long agentId) {
        // An explicit messageTemplate wins. The variables are turned into template components only
        // when no template was sent, and if both are null the campaign has no template.
        JsonNode messageTemplate = dto.getMessageTemplate();
        if (messageTemplate == null && dto.getVariables() != null) {
            messageTemplate = TemplateUtils.buildComponentsFromVariables(dto.getVariables());
        }
        // Status and isScheduled follow one rule. With scheduledAt null and isScheduled false, the
        // campaign is DRAFT and not scheduled. Any other combination, e.g. scheduledAt null but
        // isScheduled true, gives SCHEDULED and true. Only the presence of scheduledAt counts;
        // this builder does not set its value. A null bulk list stays null rather than becoming
        // empty.
        return Campaign.builder()
                .agentId(agentId)
                .templateCatalogId(templateCatalogId)
                .messageTemplate(messageTemplate)
                .messageAnalytics(dto.getMessageAnalytics())
                .requiresResponse(dto.getRequiresResponse())
                .storeResponse(dto.getStoreResponse())
                .responseCondition(dto.getResponseCondition())
                .parentId(dto.getParentId())
                .status((dto.getScheduledAt() == null && !isScheduled) ? "DRAFT" : "SCHEDULED")
                .isScheduled(dto.getScheduledAt() != null || isScheduled)
                .recipients(dto.getRecipients())
                // Mapeo de recipientes masivos
                .bulkRecipients(dto.getBulkRecipients() != null
                        ? dto.getBulkRecipients().stream().map(this::toBulkRecipient).collect(Collectors.toList())
                        : null)
                .build();
    }

    // ── Entrada: builders de entidades ────────────────────────────────────────

    public Campaign buildProgrammedCampaign(Long agentId, Long templateCatalogId,
                                             List<BulkRecipientDto> recipients,
                                             Long seriesId, Long parentId, Long channelId) {
        // Same as the seven-argument overload, with a null idempotency key.
        return buildProgrammedCampaign(agentId, templateCatalogId, recipients, seriesId, parentId, channelId, null);
    }

    public Campaign buildProgrammedCampaign(Long agentId, Long templateCatalogId,
                                             List<BulkRecipientDto> recipients,
                                             Long seriesId, Long parentId, Long channelId,
                                             String idempotencyKey) {
        // Status is always SCHEDULED and isScheduled always true, whatever the time. Recipients
        // must not be null, because the stream call throws NullPointerException on null; an empty
        // list gives an empty bulk list.
        return Campaign.builder()
                .agentId(agentId)
                .templateCatalogId(templateCatalogId)
                .isScheduled(true)
                .seriesId(seriesId)
                .parentId(parentId)
                .channelId(channelId)
                .idempotencyKey(idempotencyKey)
                .status("SCHEDULED")
                .bulkRecipients(recipients.stream().map(this::toBulkRecipient).collect(Collectors.toList()))
                .build();
    }

    public Campaign buildQuickCampaign(Long agentId, Long templateCatalogId,
                                        List<BulkRecipientDto> recipients, Long channelId) {
        // Delegates with scheduledAt null, so the quick campaign is created as DRAFT.
        return buildQuickCampaign(agentId, templateCatalogId, recipients, null, channelId);
    }

    public Campaign buildQuickCampaign(Long agentId, Long templateCatalogId,
                                        List<BulkRecipientDto> recipients,
                                        LocalDateTime scheduledAt, Long channelId) {
        // A non-null scheduledAt makes the campaign SCHEDULED, otherwise DRAFT; this builder does
        // not store the time itself. As above, recipients must not be null.
        boolean scheduled = scheduledAt != null;
        return Campaign.builder()
                .agentId(agentId)
                .templateCatalogId(templateCatalogId)
                .status(scheduled ? "SCHEDULED" : "DRAFT")
                .isScheduled(scheduled)
                .bulkRecipients(recipients.stream().map(this::toBulkRecipient).collect(Collectors.toList()))
                .channelId(channelId)
                .build();
    }

    // ── Salida: Entidad → DTOs ────────────────────────────────────────────────

    public CampaignResponseDto toDto(Campaign entity) {
        // Copies scalar fields directly and the message template as it is into
        // messageTemplateJson. The nested schedule and recipient statuses are converted below only
        // when present, so absent ones leave those DTO fields at their defaults.
        CampaignResponseDto dto = new CampaignResponseDto();
        dto.setId(entity.getId());
        dto.setAgentId(entity.getAgentId());
        dto.setTemplateCatalogId(entity.getTemplateCatalogId());
        dto.setStatus(entity.getStatus());
        dto.setTotalMessages(entity.getTotalMessages());
        dto.setSentCount(entity.getSentCount());
        dto.setDeliveredCount(entity.getDeliveredCount());
        dto.setReadCount(entity.getReadCount());
        dto.setRespondedCount(entity.getRespondedCount());
        dto.setFailedCount(entity.getFailedCount());
        dto.setScheduled(entity.isScheduled());
        dto.setSeriesId(entity.getSeriesId());
        dto.setParentId(entity.getParentId());
        dto.setRequiresResponse(entity.getRequiresResponse());
        dto.setStoreResponse(entity.getStoreResponse());
        dto.setResponseCondition(entity.getResponseCondition());
        dto.setSource(entity.getSource());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setMessageTemplateJson(entity.getMessageTemplate());
        dto.setChannelId(entity.getChannelId());

        if (entity.getSchedule() != null) {
            CampaignSchedule s = entity.getSchedule();
            // Any recurrence type other than null or NONE (case ignored) counts as recurring.
            // "WEEKLY" gives RECURRENTE with recurrenciaType WEEKLY, while "none" or null gives
            // SIMPLE with a null type. The interval and end date are copied in both cases.
            boolean isRecurrente = s.getRecurrenceType() != null && !s.getRecurrenceType().equalsIgnoreCase("NONE");
            dto.setSchedule(ScheduleResponseDto.builder()
                    .ejecutarEn(s.getScheduledAt())
                    .tipoProgramacion(isRecurrente ? "RECURRENTE" : "SIMPLE")
                    .recurrenciaType(isRecurrente ? s.getRecurrenceType() : null)
                    .recurrenciaIntervalo(s.getRecurrenceInterval())
                    .finEn(s.getEndDate())
                    .build());
        }

        if (entity.getRecipientStatuses() != null) {
            dto.setRecipientStatuses(entity.getRecipientStatuses().stream()
                    .map(this::toStatusDto).collect(Collectors.toList()));
        }
        return dto;
    }

    /**
     * Per-recipient view of a CampaignDetail. Unlike RecipientStatus, it also carries the
     * delivery, read and response times, the response message and the message content.
     */
    public CampaignDetailResponseDto toDto(CampaignDetail entity) {
        CampaignDetailResponseDto dto = new CampaignDetailResponseDto();
        dto.setMessageStatus(entity.getMessageStatus());
        dto.setRecipientPhone(entity.getRecipientPhone());
        dto.setSentAt(entity.getSentAt());
        dto.setDeliveredAt(entity.getDeliveredAt());
        dto.setReadAt(entity.getReadAt());
        dto.setRespondedAt(entity.getRespondedAt());
        dto.setResponseMessage(entity.getResponseMessage());
        dto.setErrorCode(entity.getErrorCode());
        dto.setErrorDescription(entity.getErrorDescription());
        dto.setMessageContent(entity.getMessageContent());
        return dto;
    }

    // ── Embebidos: Entidad ↔ DTO ──────────────────────────────────────────────

    public RecipientStatus toRecipientStatus(CampaignDetail detail) {
        // Keeps only the phone, status, send time and error fields of the detail; delivered, read
        // and response data are dropped.
        RecipientStatus s = new RecipientStatus();
        s.setPhone(detail.getRecipientPhone());
        s.setMessageStatus(detail.getMessageStatus());
        s.setSentAt(detail.getSentAt());
        s.setErrorCode(detail.getErrorCode());
        s.setErrorDescription(detail.getErrorDescription());
        return s;
    }

    /**
     * Field-for-field copy of the five RecipientStatus fields; toDto applies it to each embedded
     * status.
     */
    public RecipientStatusDto toStatusDto(RecipientStatus status) {
        RecipientStatusDto s = new RecipientStatusDto();
        s.setPhone(status.getPhone());
        s.setMessageStatus(status.getMessageStatus());
        s.setSentAt(status.getSentAt());
        s.setErrorCode(status.getErrorCode());
        s.setErrorDescription(status.getErrorDescription());
        return s;
    }

    // ── Privado ───────────────────────────────────────────────────────────────

    private BulkRecipient toBulkRecipient(BulkRecipientDto dto) {
        // Copies phone, variables and contexto as given, with no check or normalisation of the
        // phone.
        BulkRecipient r = new BulkRecipient();
        r.setPhone(dto.getPhone());
        r.setVariables(dto.getVariables());
        r.setContexto(dto.getContexto());
        return r;
    }
}
