package com.lanvedor.campaign.service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.CampaignScheduleDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.dto.UpdateProgrammedBulkDto;
import com.lanvedor.campaign.dto.UpdateProgrammedBulkRecurrentDto;
import com.lanvedor.campaign.dto.UpdateProgrammedIndividualDto;
import com.lanvedor.campaign.dto.UpdateProgrammedIndividualRecurrentDto;
import com.lanvedor.campaign.entity.Campaign;

import java.time.LocalDateTime;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Service for campaign management.
 */
public interface CampaignService {

    /**
     * Busca todas las campañas que pertenecen a una misma programación (por series_id).
     */
    Flux<CampaignResponseDto> findBySeriesId(Long seriesId);

    /**
     * This creates the campaign without a schedule; createCampaignWithSchedule also builds the
     * CampaignSchedule.
     */
    Mono<Campaign> createCampaign(Campaign campaign);

    /**
     * Crea una campaña con su schedule.
     * Acepta campos de recurrencia opcionales para crear el CampaignSchedule.
     */
    Mono<Campaign> createCampaignWithSchedule(Campaign campaign, LocalDateTime scheduledAt,
            String scheduleType, Integer dayOfMonth,
            LocalDateTime nextRunAt, LocalDateTime lastRunAt);

    /**
     * Ejecuta una campaña comenzando por su ID.
     */
    Mono<Void> executeCampaign(Long campaignId, String username, Boolean releaseResources);

    /**
     * Busca una campaña por su ID y userId y devuelve DTO.
     */
    Mono<CampaignResponseDto> findByIdDto(Long campaignId, String userId);

    /**
     * Busca una campaña por su ID y userId.
     */
    Mono<Campaign> findById(Long campaignId, String userId);

    /**
     * Obtiene una página de campañas.
     */
    Mono<PagedResponse<CampaignResponseDto>> findAllPaged(String search, Integer page, Integer size);

    /**
     * Obtiene una página de campañas según su estado de recurrencia.
     * 
     * @param isRecurrent true para recurrentes, false para unitarias, null para todas
     */
    Mono<PagedResponse<CampaignResponseDto>> findAllPaged(String search, Integer page, Integer size,
            Boolean isRecurrent);

    /**
     * Obtiene una página de campañas filtradas por estado de recurrencia y usuario.
     */
    Mono<PagedResponse<CampaignResponseDto>> findAllPaged(String search, Integer page, Integer size,
            Boolean isRecurrent, String userId);

    /**
     * Obtiene todas las plantillas maestras (template_catalog) con filtros opcionales y paginación.
     * @param search Filtro por nombre (opcional)
     * @param status Filtro por estado (opcional)
     * @param category Filtro por categoría (opcional)
     * @param lang Filtro por idioma (opcional)
     * @param templateType Filtro por tipo de plantilla (opcional)
     * @param page Página (opcional)
     * @param size Tamaño (opcional)
     */
    Mono<PagedResponse<TemplateCatalogResponseDto>> getTemplates(String search, String status, String category, String lang,
            String templateType, Integer page, Integer size);

    /**
     * Obtiene los detalles de una campaña de forma paginada.
     */
    Mono<PagedResponse<CampaignDetailResponseDto>> getCampaignDetails(Long campaignId, String proveedor, Integer page, Integer size);


    // Mutaciones Operacionales Rápidas
    Mono<Void> incrementSentCount(final Long campaignId);

    /**
     * These counters each add one message to the campaign's totals for one status.
     */
    Mono<Void> incrementDeliveredCount(final Long campaignId);

    Mono<Void> incrementReadCount(final Long campaignId);

    Mono<Void> incrementRespondedCount(final Long campaignId);

    Mono<Void> incrementFailedCount(final Long campaignId);

    /**
     * Crea una nueva plantilla.
     */
    Mono<JsonNode> createTemplate(final TemplateFormDto dto, final String userId);

    /**
     * Elimina una plantilla por nombre.
     */
    Mono<JsonNode> deleteTemplate(final String templateName, final String userId);

    /**
     * Resuelve un ID a partir de un nombre.
     */
    Mono<Long> resolvePhoneId(final String name);

    /**
     * Actualiza una plantilla existente por nombre.
     */
    Mono<JsonNode> updateTemplate(final String templateName, final TemplateFormDto dto, final String userId);

    /**
     * The template is addressed by numeric id here, while the other template operations take the
     * name.
     */
    Mono<TemplateCatalogResponseDto> updateTemplateConfig(Long templateId, TemplateConfigDto config, String userId);

    /**
     * Every mutation here takes userId, so the change is attributed to the requesting user.
     */
    Mono<Void> delete(final Long campaignId, final String userId);

    Mono<CampaignResponseDto> updateSchedule(final Long campaignId, final CampaignScheduleDto schedule, final String userId);

    /**
     * There are four update variants, covering individual or bulk and one-off or recurrent
     * programming, and each takes its own DTO.
     */
    Mono<CampaignResponseDto> updateProgrammedIndividual(final Long campaignId, final UpdateProgrammedIndividualDto dto, final String userId);

    Mono<CampaignResponseDto> updateProgrammedBulk(final Long campaignId, final UpdateProgrammedBulkDto dto, final String userId);

    Mono<CampaignResponseDto> updateProgrammedIndividualRecurrent(final Long campaignId, final UpdateProgrammedIndividualRecurrentDto dto, final String userId);

    Mono<CampaignResponseDto> updateProgrammedBulkRecurrent(final Long campaignId, final UpdateProgrammedBulkRecurrentDto dto, final String userId);

    /**
     * Pausa una campaña recurrente activa.
     */
    Mono<CampaignResponseDto> pauseRecurrentCampaign(Long id, String userId);

    /**
     * Reanuda una campaña recurrente pausada.
     */
    Mono<CampaignResponseDto> resumeRecurrentCampaign(Long id, String userId);

    /**
     * Cancela una campaña.
     */
    Mono<Void> cancelCampaign(Long id, String userId);

}
