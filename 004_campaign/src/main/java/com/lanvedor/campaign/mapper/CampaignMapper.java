/*
 * Converts between campaign entities and their request and response DTOs, and assembles the
 * minimal Campaign used by quick sends. Each method builds a new object on every call and keeps no
 * state, so the single Spring bean can be shared across requests. Campaign status is decided here
 * when the entity is built: SCHEDULED when a schedule applies, otherwise DRAFT. toDto also folds
 * an attached CampaignSchedule into a nested schedule DTO.
 */
package com.lanvedor.campaign.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.BulkRecipientDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.CampaignRequestDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ScheduleResponseDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.CampaignSchedule;
import com.lanvedor.campaign.utils.TemplateUtils;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CampaignMapper {

    /**
     * Builds a new Campaign, with no id, from a request. channelId is always left null here. The
     * scheduled flag and the status both come from either the request's scheduledAt or the
     * caller's isScheduled.
     */
    public Campaign toEntity(CampaignRequestDto dto,
                             Long resolvedClientId,
                             String channelCode,
                             Long templateCatalogId,
                             boolean isScheduled,
                             Long agentId) {
        JsonNode messageTemplate = dto.getMessageTemplate();
        // An explicit message template wins. Template components are built from the variables only
        // when the template is absent and variables are present. With neither, the template stays
        // null.
        if (messageTemplate == null && dto.getVariables() != null) {
            messageTemplate = TemplateUtils.buildComponentsFromVariables(dto.getVariables());
        }
        // Either signal makes the campaign scheduled. A null scheduledAt with isScheduled false
        // gives isScheduled=false and status DRAFT. A non-null scheduledAt gives SCHEDULED even
        // when isScheduled is false.
        return Campaign.builder()
                .agentId(agentId)
                .templateCatalogId(templateCatalogId)
                .messageTemplate(messageTemplate)
                .messageAnalytics(dto.getMessageAnalytics())
                .requiresResponse(dto.getRequiresResponse())
                .storeResponse(dto.getStoreResponse())
                .responseCondition(dto.getResponseCondition())
                .isScheduled(dto.getScheduledAt() != null || isScheduled)
                .channelId(null)
                .parentId(dto.getParentId())
                .status(dto.getScheduledAt() != null || isScheduled ? "SCHEDULED" : "DRAFT")
                .recipients(dto.getRecipients())
                .bulkRecipients(dto.getBulkRecipients())
                .build();
    }

    /**
     * Shortcut for an immediate quick send: it passes a null scheduledAt, so the result is a DRAFT
     * with isScheduled false.
     */
    public Campaign buildQuickCampaign(Long agentId,
                                       Long templateCatalogId,
                                       List<BulkRecipientDto> recipients,
                                       Long channelId) {
        return buildQuickCampaign(agentId, templateCatalogId, recipients, null, channelId);
    }

    public Campaign buildQuickCampaign(Long agentId,
                                       Long templateCatalogId,
                                       List<BulkRecipientDto> recipients,
                                       LocalDateTime scheduledAt,
                                       Long channelId) {
        // Only whether scheduledAt is present is used here; the time itself is not placed on this
        // Campaign.
        boolean scheduled = scheduledAt != null;
        return Campaign.builder()
                .agentId(agentId)
                .templateCatalogId(templateCatalogId)
                .status(scheduled ? "SCHEDULED" : "DRAFT")
                .isScheduled(scheduled)
                .bulkRecipients(recipients)
                .channelId(channelId)
                .build();
    }

    public CampaignResponseDto toDto(Campaign entity) {
        CampaignResponseDto dto = new CampaignResponseDto();
        dto.setId(entity.getId());
        dto.setAgentId(entity.getAgentId());
        dto.setTemplateCatalogId(entity.getTemplateCatalogId());
        dto.setStatus(entity.getStatus());
        dto.setTotalMessages(entity.getTotalMessages());
        dto.setScheduled(entity.isScheduled());
        dto.setSeriesId(entity.getSeriesId());
        dto.setParentId(entity.getParentId());
        dto.setRequiresResponse(entity.getRequiresResponse());
        dto.setStoreResponse(entity.getStoreResponse());
        dto.setResponseCondition(entity.getResponseCondition());
        dto.setCreatedAt(entity.getCreatedAt());
        // A campaign without a schedule leaves the DTO's schedule unset rather than setting an
        // empty object.
        if (entity.getSchedule() != null) {
            CampaignSchedule s = entity.getSchedule();
            // A recurrence type of null, or NONE in any letter case, counts as SIMPLE and hides
            // the type. For example, "weekly" gives RECURRENTE with recurrenciaType "weekly". The
            // interval is copied in both cases.
            boolean isRecurrente = s.getRecurrenceType() != null && !s.getRecurrenceType().equalsIgnoreCase("NONE");
            dto.setSchedule(ScheduleResponseDto.builder()
                    .ejecutarEn(s.getScheduledAt())
                    .tipoProgramacion(isRecurrente ? "RECURRENTE" : "SIMPLE")
                    .recurrenciaType(isRecurrente ? s.getRecurrenceType() : null)
                    .recurrenciaIntervalo(s.getRecurrenceInterval())
                    .finEn(s.getEndDate())
                    .build());
        }
        return dto;
    }

    /**
     * Copies the delivery lifecycle of one recipient message into a response DTO. The entity must
     * not be null, because it is dereferenced without a check.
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
        return dto;
    }
}
