/*
 * Prepares a new campaign for execution in one reactive chain. It fills the response flags from
 * the template catalog entry and saves the campaign. A scheduled campaign with no series id
 * becomes the root of its own series, and an audit entry is written. It then creates one pending
 * detail row per recipient. The recipient lists are read from the incoming object before the first
 * save and put back onto each saved instance, because the later steps read them from whatever the
 * repository emitted.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.BulkRecipientDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.CampaignFactoryService;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.utils.CampaignUtils;
import com.lanvedor.campaign.utils.TemplateUtils;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class CampaignFactoryServiceImpl implements CampaignFactoryService {

    private final CampaignRepository repository;
    private final CampaignDetailService detailService;
    private final ClientService clientService;
    private final AuditService auditService;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final AgentService agentService;

    @Override
    public Mono<Campaign> prepareAndSave(Campaign campaign) {
        log.info("🏗️ [FACTORY] Preparando y guardando campaña: {} (Template ID: {})",
                campaign.getId(), campaign.getTemplateCatalogId());

        CampaignUtils.initializeStats(campaign);
        // Both lists are captured here, before any save, so they can be reattached to each entity
        // the repository returns.
        List<BulkRecipientDto> bulkRecipients = campaign.getBulkRecipients();
        List<String> recipients = campaign.getRecipients();

        // The empty fallback lets a campaign with an unknown catalog id still be saved. Its flags
        // then come from a fresh catalog object, and a null default flag becomes false.
        return templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                .defaultIfEmpty(new TemplateCatalog())
                .map(catalog -> {
                    // Only null fields are filled, so values the caller set win. For example,
                    // requiresResponse null with a catalog default of true gives true, and with a
                    // catalog default of null it gives false.
                    if (campaign.getRequiresResponse() == null)
                        campaign.setRequiresResponse(
                                catalog.getRequiresResponseDefault() != null ? catalog.getRequiresResponseDefault()
                                        : false);
                    if (campaign.getStoreResponse() == null)
                        campaign.setStoreResponse(
                                catalog.getStoreResponseDefault() != null ? catalog.getStoreResponseDefault() : false);
                    if (campaign.getResponseCondition() == null)
                        campaign.setResponseCondition(catalog.getResponseConditionDefault());
                    return catalog;
                })
                .flatMap(catalog -> {
                    // Metadata is applied after the defaults and before the save, so both are
                    // persisted together.
                    TemplateUtils.applyTemplateMetadata(campaign, catalog);
                    return repository.save(campaign)
                            .doOnNext(saved -> {
                                // Reattached on the emitted entity so that handleRecurrence and
                                // generateDetails see the recipients.
                                saved.setBulkRecipients(bulkRecipients);
                                saved.setRecipients(recipients);
                            });
                })
                .flatMap(saved -> handleRecurrence(saved, bulkRecipients, recipients))
                .flatMap(this::logAudit)
                .flatMap(this::generateDetails)
                .doOnNext(res -> log.info("✅ [FACTORY-OK] Campaña {} lista para ejecución", res.getId()))
                .doOnError(e -> log.error("❌ [FACTORY-ERROR] Error al preparar campaña {}: {}", campaign.getId(),
                        e.getMessage()));
    }

    private Mono<Campaign> handleRecurrence(Campaign saved, List<BulkRecipientDto> bulkRecipients,
            List<String> recipients) {
        // The first save is needed to obtain the id that becomes the series id, hence the second
        // save. An unscheduled campaign, or one already in a series, passes through unchanged.
        if (saved.getSeriesId() == null && saved.isScheduled()) {
            saved.setSeriesId(saved.getId());
            return repository.save(saved)
                    .doOnNext(s -> {
                        s.setBulkRecipients(bulkRecipients);
                        s.setRecipients(recipients);
                    });
        }
        return Mono.just(saved);
    }

    /**
     * If the agent is not found, the audit call is skipped but the campaign is still emitted,
     * since thenReturn fires on empty completion. The user name prefers preferredUsername and
     * falls back to email.
     */
    private Mono<Campaign> logAudit(Campaign saved) {
        return agentService.findById(saved.getAgentId())
                .flatMap(agent -> {
                    String userName = agent.getPreferredUsername() != null ? agent.getPreferredUsername()
                            : agent.getEmail();
                    return auditService.log(userName, "CREATE_CAMPAIGN", saved.getId().toString(),
                            "SUCCESS", "Campaign created with " + saved.getTotalMessages() + " messages");
                })
                .thenReturn(saved);
    }

    private Mono<Campaign> generateDetails(Campaign saved) {
        // The catalog is looked up again without the empty fallback. If it is missing, the result
        // is empty, no details are created, and the success log is not written.
        return templateCatalogRepository.findById(saved.getTemplateCatalogId())
                .flatMap(catalog -> {
                    // The catalog's business phone id scopes every client lookup or creation
                    // below.
                    Long businessPhoneId = catalog.getBusinessPhoneId();

                    Flux<CampaignDetail> bulkFlux = Flux.empty();
                    if (saved.getBulkRecipients() != null && !saved.getBulkRecipients().isEmpty()) {
                        // Each bulk recipient's client is ensured with its variables, and the
                        // message content is built from those variables plus the catalog
                        // components. At most 10 recipients are in flight at once.
                        bulkFlux = Flux.fromIterable(saved.getBulkRecipients())
                                .flatMap(bulk -> clientService
                                        .ensureClientExistsWithVariables(businessPhoneId, bulk.getPhone(),
                                                bulk.getVariables())
                                        .flatMap(client -> {
                                            CampaignDetail detail = CampaignDetail.builder()
                                                    .campaignId(saved.getId())
                                                    .clientId(client.getId())
                                                    .recipientPhone(bulk.getPhone())
                                                    .messageStatus("PENDING")
                                                    .messageContent(TemplateUtils.buildComponentsFromVariables(
                                                            bulk.getVariables(), catalog.getComponents()))
                                                    .build();
                                            return detailService.save(detail);
                                        }),
                                        10);
                    }

                    Flux<CampaignDetail> simpleFlux = Flux.empty();
                    if (saved.getRecipients() != null && !saved.getRecipients().isEmpty()) {
                        // Plain recipients have their client ensured without variables and all
                        // share the campaign's messageTemplate as content. This step also runs at
                        // most 10 at a time.
                        simpleFlux = Flux.fromIterable(saved.getRecipients())
                                .flatMap(phone -> clientService.ensureClientExists(businessPhoneId, phone, null)
                                        .flatMap(client -> {
                                            CampaignDetail detail = CampaignDetail.builder()
                                                    .campaignId(saved.getId())
                                                    .clientId(client.getId())
                                                    .recipientPhone(phone)
                                                    .messageStatus("PENDING")
                                                    .messageContent(saved.getMessageTemplate())
                                                    .build();
                                            return detailService.save(detail);
                                        }),
                                        10);
                    }

                    // Both streams run concurrently, and the campaign is emitted only after every
                    // detail save completes. An error in any save fails the whole chain. A phone
                    // present in both lists gets two detail rows, since nothing removes
                    // duplicates.
                    return Flux.merge(bulkFlux, simpleFlux)
                            .then(Mono.just(saved));
                });
    }
}
