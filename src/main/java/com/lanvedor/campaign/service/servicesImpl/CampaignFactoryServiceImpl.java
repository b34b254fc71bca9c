/*
 * Builds a campaign from an incoming entity and stores it with one detail row per recipient.
 * prepareAndSave reads the "X-SOURCE" value from the Reactor context and then runs a single chain.
 * That chain fills the response defaults from the template catalog, copies template metadata,
 * saves, stamps the series id on the first run of a scheduled campaign, writes an audit entry, and
 * then creates PENDING detail rows for bulk and plain recipients. The recipient lists are captured
 * from the incoming campaign before any save and put back on each saved instance, so the detail
 * step can still read them. The campaign is emitted only after every detail row has been written.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.BulkRecipient;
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * ♻️ Servicio de Fábrica de Campañas.
 * Se encarga de la preparación, guardado inicial y persistencia de detalles
 * incluyendo manejo de lotes masivos y lógica de recurrencia.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CampaignFactoryServiceImpl implements CampaignFactoryService {

    /**
     * Injected through the Lombok-generated constructor; FieldDefaults makes each field private
     * and final, so every one must be supplied as a bean.
     */
    CampaignRepository repository;
    CampaignDetailService detailService;
    ClientService clientService;
    AuditService auditService;
    TemplateCatalogRepository templateCatalogRepository;
    AgentService agentService;

    @Override
    public Mono<Campaign> prepareAndSave(Campaign campaign) {
        // deferContextual reads the context at subscription time, so the source is whatever the
        // subscriber wrote under "X-SOURCE"; without that key the campaign is tagged "SYSTEM".
        return Mono.deferContextual(ctx -> {
            campaign.setSource(ctx.getOrDefault("X-SOURCE", "SYSTEM"));
            return prepareAndSaveInternal(campaign);
        });
    }

    private Mono<Campaign> prepareAndSaveInternal(Campaign campaign) {
        log.info("🏗️ [FACTORY] Preparando y guardando campaña: {} (Template ID: {})", campaign.getId(), campaign.getTemplateCatalogId());
        CampaignUtils.initializeStats(campaign);

        // Captured before any save so they can be reattached to the instances the repository
        // returns; generateDetails reads them from those instances.
        List<BulkRecipient> bulkRecipients = campaign.getBulkRecipients();
        List<String> recipients = campaign.getRecipients();

        // A missing catalog row is replaced by an empty TemplateCatalog so the chain still reaches
        // the save; where a catalog default is null, the flags below fall back to false.
        return templateCatalogRepository.findById(campaign.getTemplateCatalogId())
            .defaultIfEmpty(new TemplateCatalog())
            .map(catalog -> {
                // 🧩 SINCRONIZACIÓN DE DEFAULTS (tomados del catálogo si son null)
                if (campaign.getRequiresResponse() == null) {
                    // Only null flags are filled, so an explicit false from the caller is kept.
                    // Example: campaign null and catalog default null gives false; campaign null
                    // and catalog default true gives true.
                    campaign.setRequiresResponse(catalog.getRequiresResponseDefault() != null ? catalog.getRequiresResponseDefault() : false);
                }
                if (campaign.getStoreResponse() == null) {
                    campaign.setStoreResponse(catalog.getStoreResponseDefault() != null ? catalog.getStoreResponseDefault() : false);
                }
                if (campaign.getResponseCondition() == null) {
                    // Copied as is, so it stays null when the catalog has no default condition.
                    campaign.setResponseCondition(catalog.getResponseConditionDefault());
                }
                return catalog;
            })
            .flatMap(catalog -> {
                // Copiar metadatos del catálogo a la entidad de campaña
                TemplateUtils.applyTemplateMetadata(campaign, catalog);
                
                // Guardado inicial de la campaña
                return repository.save(campaign)
                                 .doOnNext(saved -> {
                                     // Puts the captured lists on the saved instance, which is the
                                     // object passed down the rest of the chain.
                                     saved.setBulkRecipients(bulkRecipients);
                                     saved.setRecipients(recipients);
                                 });
            })
            // 🔁 LÓGICA DE RECURRENCIA
            .flatMap(saved -> handleRecurrence(saved, bulkRecipients, recipients))
            // 📝 AUDITORÍA
            .flatMap(this::logAudit)
            // 🔗 GENERACIÓN DE DETALLES
            .flatMap(this::generateDetails)
            .doOnNext(res -> log.info("✅ [FACTORY-OK] Campaña {} lista para ejecución", res.getId()))
            .doOnError(e -> log.error("❌ [FACTORY-ERROR] Error al preparar campaña {}: {}", campaign.getId(), e.getMessage()));
    }

    /**
     * Maneja la actualización del seriesId si la campaña es el inicio de una serie recurrente.
     */
    private Mono<Campaign> handleRecurrence(Campaign saved, List<BulkRecipient> bulkRecipients, List<String> recipients) {
        // Only a scheduled campaign without a seriesId gets here; its id exists only after the
        // first save, hence the second save. Example: saved with id 42 and no series gives
        // seriesId 42. A campaign that already has a seriesId, or is not scheduled, passes on
        // without another save.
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
     * Registra la auditoría de creación de campaña.
     */
    private Mono<Campaign> logAudit(Campaign saved) {
        // If no agent is found the audit call is skipped, yet thenReturn still emits the campaign;
        // an error from the lookup or the audit call fails the whole preparation. The audited user
        // is the preferred username, else the email.
        return agentService.findById(saved.getAgentId())
            .flatMap(agent -> {
                String user = agent.getPreferredUsername() != null ? agent.getPreferredUsername() : agent.getEmail();
                return auditService.log(user, "CREATE_CAMPAIGN", saved.getId().toString(), "SUCCESS", 
                        "Campaign created with " + saved.getTotalMessages() + " messages");
            })
            .thenReturn(saved);
    }

    /**
     * Genera los registros de CampaignDetail para cada destinatario.
     * Maneja tanto la lista de `bulkRecipients` (con variables) como la lista simple `recipients`.
     */
    private Mono<Campaign> generateDetails(Campaign saved) {
        // Reloads the catalog for its business phone id and components; if no row is found this
        // Mono completes empty and no detail rows are written.
        return templateCatalogRepository.findById(saved.getTemplateCatalogId())
            .flatMap(catalog -> {
                Long businessPhoneId = catalog.getBusinessPhoneId();

                // 1. Procesar lista BulkRecipients (campañas masivas con variables)
                var bulkFlux = Flux.<CampaignDetail>empty();
                // Each bulk recipient first ensures its client exists with the given variables,
                // then saves one PENDING detail whose content is built from those variables and
                // the catalog components. flatMap with 10 keeps at most ten client-and-save chains
                // in flight, so rows are not written in list order.
                if (saved.getBulkRecipients() != null && !saved.getBulkRecipients().isEmpty()) {
                    bulkFlux = Flux.fromIterable(saved.getBulkRecipients())
                            .flatMap(bulk -> 
                                    // Asegura que el cliente exista y tenga las variables iniciales
                                    clientService.ensureClientExistsWithVariables(businessPhoneId, bulk.getPhone(), bulk.getVariables())
                                        .flatMap(client -> {
                                            var detail = CampaignDetail.builder()
                                                    .campaignId(saved.getId())
                                                    .clientId(client.getId())
                                                    .recipientPhone(bulk.getPhone())
                                                    .messageStatus("PENDING")
                                                    // Genera los componentes "congelados"
                                                    .messageContent(TemplateUtils.buildComponentsFromVariables(
                                                            bulk.getVariables(), catalog.getComponents()))
                                                    .contexto(bulk.getContexto())
                                                    .build();
                                            return detailService.save(detail);
                                        }), 10); // Concurrencia de persistencia de 10 registros
                }

                // 2. Procesar lista Recipients simple (números simples sin variables)
                var simpleFlux = Flux.<CampaignDetail>empty();
                // Plain numbers get a client without variables and a detail whose content is the
                // campaign's messageTemplate, with the same ten-wide concurrency.
                if (saved.getRecipients() != null && !saved.getRecipients().isEmpty()) {
                    simpleFlux = Flux.fromIterable(saved.getRecipients())
                            .flatMap(phone -> 
                                    clientService.ensureClientExists(businessPhoneId, phone, null)
                                        .flatMap(client -> {
                                            var detail = CampaignDetail.builder()
                                                    .campaignId(saved.getId())
                                                    .clientId(client.getId())
                                                    .recipientPhone(phone)
                                                    .messageStatus("PENDING")
                                                    .messageContent(saved.getMessageTemplate())
                                                    .build();
                                            return detailService.save(detail);
                                        }), 10);
                }

                // merge runs both streams at once; then drops the saved details and emits the
                // campaign once both complete, or fails on the first error from either. With both
                // lists empty the campaign is emitted at once.
                return Flux.merge(bulkFlux, simpleFlux)
                           .then(Mono.just(saved));
            });
    }
}
