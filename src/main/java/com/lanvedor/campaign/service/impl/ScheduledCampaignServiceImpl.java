/*
 * Manages scheduled campaign documents through a reactive repository, and reads sent-message
 * records through a message DAO to build delivery statistics. Writes create, edit or change the
 * status of one scheduled document; each write checks the document's current status and its dates
 * before saving. Reads group documents into series by seriesId, falling back to the document id
 * when seriesId is null. They sort and page the results in memory and can project upcoming run
 * times from the recurrence settings. Several read paths sort message statuses into the same five
 * counters: read, delivered, error, other and total. The class holds no state besides its two
 * injected dependencies.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.data.AutomationCampaign.ACUpdate.ACUpdateCampaignDataRequest;
import com.lanvedor.campaign.data.AutomationCampaign.ACUpdate.ACUpdateScheduledCampaignRequest;
import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.ScheduledCampaignRequest;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.ScheduledCampaignModel;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.scheduled.PagedScheduledCampaignResponseDTO;
import com.lanvedor.campaign.dto.scheduled.ScheduledCampaignDTO;
import com.lanvedor.campaign.dto.scheduled.ScheduledCampaignResponseDTO;
import com.lanvedor.campaign.dto.scheduled.ScheduledCampaignStatsDTO;
import com.lanvedor.campaign.repository.ScheduledCampaignRepository;
import com.lanvedor.campaign.repository.service.CampaignMessageDAO;
import com.lanvedor.campaign.service.ScheduledCampaignService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Spring service whose constructor is generated by Lombok from the two final fields, so both
 * dependencies are injected through it and never reassigned.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ScheduledCampaignServiceImpl implements ScheduledCampaignService {

    /**
     * Store for ScheduledCampaignModel documents; every lookup, filter and save in this class goes
     * through it.
     */
    private final ScheduledCampaignRepository repository;
    /**
     * Source of the sent-message records, looked up by campaign header id; it is only queried once
     * a scheduled run has a campaignHeaderId.
     */
    private final CampaignMessageDAO campaignMessageDAO;

    @Override
    public Mono<ScheduledCampaignResponseDTO> scheduleCampaign(ScheduledCampaignRequest request) {
        log.info("Scheduling campaign for: {}", request.getScheduledAt());

        // Validar que la fecha sea futura
        if (request.getScheduledAt() != null && request.getScheduledAt().isBefore(LocalDateTime.now())) {
            // A null scheduledAt skips this check, so a request without a date passes validation
            // and is saved as is.
            return Mono.error(new RuntimeException("Scheduled date must be in the future"));
        }

        // A null end date also passes, and the projection in getGroupedCampaigns then runs until
        // its cap of ten instead of stopping at a date.
        if (request.getRecurrenceEndDate() != null && request.getRecurrenceEndDate().isBefore(LocalDateTime.now())) {
            return Mono.error(new RuntimeException("Recurrence end date must be in the future"));
        }

        ScheduledCampaignModel model = new ScheduledCampaignModel(request.getCampaignData(), request.getScheduledAt());

        // Configurar recurrencia
        model.setRecurrenceType(request.getRecurrenceType());
        // The interval is kept only for INTERVAL series and cleared for every other type, so a
        // stored interval always belongs to an INTERVAL recurrence.
        if ("INTERVAL".equalsIgnoreCase(request.getRecurrenceType())) {
            model.setRecurrenceInterval(request.getRecurrenceInterval());
        } else {
            model.setRecurrenceInterval(null);
        }
        model.setRecurrenceEndDate(request.getRecurrenceEndDate());
        // Configurar metadatos de Meta
        model.setMetaDefinition(request.getMetaDefinition());

        // Lógica de Agrupación y Tipo
        if (request.getRecurrenceType() != null && !"NONE".equalsIgnoreCase(request.getRecurrenceType())) {
            // The type follows from recurrenceType: null or NONE (in any case) gives SINGLE, and
            // any other value gives RECURRING, including DAILY, WEEKLY, MONTHLY, INTERVAL or an
            // unrecognised string.
            model.setType("RECURRING");
        } else {
            model.setType("SINGLE");
        }

        // Una serie nueva usa su propio ID como seriesId
        model.setSeriesId(model.getId());
        
        // Nombre de la serie
        model.setSeriesName(request.getSeriesName());
        
        // Guardar día de programación original
        if (request.getScheduledAt() != null) {
            // Records the day of month of the first run, for example 31 for a run on the 31st;
            // updateScheduledCampaign refreshes it whenever the date is edited.
            model.setOriginalScheduledDay(request.getScheduledAt().getDayOfMonth());
        }

        // The response shape is picked from the saved type. A new recurring series has no past
        // runs and nothing projected yet, so both of its lists are empty.
        return repository.save(model)
                .map(saved -> {
                    boolean isRecurring = "RECURRING".equalsIgnoreCase(saved.getType());
                    if (!isRecurring) {
                        return mapToSingleResponse(saved);
                    } else {
                        return mapToRecurringResponse(saved, Collections.emptyList(), Collections.emptyList());
                    }
                });
    }

    @Override
    public Flux<ScheduledCampaignModel> findPendingCampaigns(LocalDateTime maxScheduledTime) {
        // Matches documents whose status is exactly PENDING and whose scheduledAt is at or before
        // the given time; the bound is inclusive.
        return repository.findByStatusAndScheduledAtLessThanEqual("PENDING", maxScheduledTime);
    }

    @Override
    public Mono<ScheduledCampaignModel> save(ScheduledCampaignModel campaign) {
        // Saves the document exactly as given, with none of the date or status checks the other
        // write paths apply.
        return repository.save(campaign);
    }

    @Override
    public Mono<PagedScheduledCampaignResponseDTO<ScheduledCampaignResponseDTO>> getGroupedCampaigns(LocalDateTime start, LocalDateTime end, String seriesName, int page, int size) {
        // Holds the repository stream chosen below; nothing is read until collectList subscribes
        // to it.
        Flux<ScheduledCampaignModel> source;
        
        // A null, empty or whitespace-only series name means no name filter. Otherwise the
        // repository matches names that contain the text, ignoring case.
        if (seriesName != null && !seriesName.trim().isEmpty()) {
            source = repository.findByScheduledAtBetweenAndSeriesNameContainingIgnoreCase(start, end, seriesName);
        } else {
            source = repository.findByScheduledAtBetween(start, end);
        }

        // The whole time window is loaded into memory, because grouping, sorting and paging all
        // happen on the collected list.
        return source.collectList().map(campaigns -> {
            // Agrupar por Series ID
            Map<String, List<ScheduledCampaignModel>> grouped = new LinkedHashMap<>();
            for (ScheduledCampaignModel c : campaigns) {
                // Documents without a seriesId form a group of their own, keyed by their id,
                // matching the fallback used in the mappers.
                String key = c.getSeriesId() != null ? c.getSeriesId() : c.getId();
                // LinkedHashMap keeps groups in first-seen order. The final order still comes from
                // the sort on sortDate further down.
                grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
            }

            List<ScheduledCampaignResponseDTO> responseList = new ArrayList<>();

            for (Map.Entry<String, List<ScheduledCampaignModel>> entry : grouped.entrySet()) {
                List<ScheduledCampaignModel> group = entry.getValue();
                // Ordenar por fecha asc para encontrar el ancla
                group.sort((c1, c2) -> c1.getScheduledAt().compareTo(c2.getScheduledAt()));
                
                // After the ascending sort, the first element is the earliest run in the window.
                // It acts as the anchor whose fields and date represent the whole group.
                ScheduledCampaignModel first = group.get(0);
                // A group counts as recurring when it has more than one document, or when its
                // anchor has a recurrenceType other than null or NONE. Two SINGLE documents that
                // share a seriesId are therefore shown as one series.
                boolean isRecurring = group.size() > 1 || (first.getRecurrenceType() != null && !"NONE".equalsIgnoreCase(first.getRecurrenceType()));

                if (!isRecurring) {
                    responseList.add(mapToSingleResponse(first));
                } else {
                    // Modo Grupal
                    // Calcular missing: próximas programaciones (máximo 10 o hasta la fecha de fin)
                    List<LocalDateTime> missing = new ArrayList<>();
                    
                    // Calcular próximos items basados en el último item del grupo conocido
                    ScheduledCampaignModel last = group.get(group.size() - 1);
                    
                    // Future runs are projected only when the latest run is still PENDING or the
                    // series has an end date. An open-ended series whose last run has left PENDING
                    // gets an empty missing list.
                    if (last.getStatus().equals("PENDING") || last.getRecurrenceEndDate() != null) {
                        // Calcular los siguientes basados en el último
                        LocalDateTime next = calculateNext(last);
                        // Limitar a 10 futuros para no saturar
                         while (next != null) {
                             // The end date is inclusive, because only a date strictly after it
                             // stops the loop. Example: WEEKLY, last run on day 1, end date day 15
                             // gives day 8 and day 15, then day 22 breaks.
                             if (last.getRecurrenceEndDate() != null && next.isAfter(last.getRecurrenceEndDate())) {
                                 break;
                             }
                             missing.add(next);
                             // Para la siguiente iteración, simulamos que este es el "last" para calcular el siguiente
                             ScheduledCampaignModel dummy = new ScheduledCampaignModel();
                             dummy.setScheduledAt(next);
                             dummy.setRecurrenceType(last.getRecurrenceType());
                             dummy.setRecurrenceInterval(last.getRecurrenceInterval());
                             next = calculateNext(dummy);
                             
                             // The cap is checked after adding, so the list never holds more than
                             // ten dates. It also stops DAILY or WEEKLY series that have no end
                             // date.
                             if (missing.size() >= 10) break; // Límite de seguridad
                         }
                    }

                    // History is passed as null here, while the other callers pass a list; only
                    // the anchor and the projected dates describe the group.
                    responseList.add(mapToRecurringResponse(first, null, missing));
                }
            }

            // Ordenar la lista final por fecha descendente
            // Para recurrentes se usa el scheduledAt del ancla.
            responseList.sort((o1, o2) -> {
                // sortDate is the scheduledAt of a single campaign or of a series anchor, as set
                // by the two mapper methods.
                LocalDateTime d1 = o1.getSortDate();
                LocalDateTime d2 = o2.getSortDate();
                return d2.compareTo(d1); // Descendente (Más nuevos/futuros primero)
            });

            // Paginación en memoria
            int totalGroups = responseList.size();
            // Pages are zero-based. Example: 23 groups with size 10 and page 2 give fromGroup 20
            // and toGroup 23, so three groups are returned.
            int fromGroup = page * size;
            int toGroup = Math.min(fromGroup + size, totalGroups);
            
            List<ScheduledCampaignResponseDTO> pagedGroups = Collections.emptyList();
            // A page past the end returns empty content, while totalGroups still reports the full
            // count so the client can go back.
            if (fromGroup < totalGroups) {
                pagedGroups = responseList.subList(fromGroup, toGroup);
            }
            
            return createPagedResponseDTO(pagedGroups, page, size, totalGroups);
        });
    }

    // Helper para paginación
    private Map<String, Object> createPagedResponse(List<?> content, int page, int size, long totalElements) {
        // Map-shaped counterpart of createPagedResponseDTO, used by getCampaignDetail. Example: 23
        // elements with size 10 give ceil(2.3) = 3 pages, and size 0 gives 0 pages.
        int totalPages = size > 0 ? (int) Math.ceil((double) totalElements / size) : 0;
        // hasNext holds while the end of the current page is below the total. With 23 elements and
        // size 10, page 1 gives 20 < 23, which is true, and page 2 gives 30 < 23, which is false.
        boolean hasNext = (page + 1) * size < totalElements;
        boolean hasPrevious = page > 0;
        
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("page", page);
        pagination.put("size", size);
        pagination.put("totalPages", totalPages);
        pagination.put("totalElements", totalElements);
        pagination.put("hasNext", hasNext);
        pagination.put("hasPrevious", hasPrevious);
        
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("content", content);
        response.put("totalElements", totalElements);
        response.put("pagination", pagination);
        
        return response;
    }

    /**
     * Flattens a scheduled document into an ordered map for the detail view. The recipient list is
     * left out of campaignData because getCampaignDetail returns the recipients paged in its own
     * section.
     */
    private Map<String, Object> convertCampaignToMapWithPagination(ScheduledCampaignModel model) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", model.getId());
        map.put("seriesId", model.getSeriesId());
        map.put("seriesName", model.getSeriesName());
        
        if (model.getCampaignData() != null) {
            Map<String, Object> dataMap = new LinkedHashMap<>();
            dataMap.put("userName", model.getCampaignData().getUserName());
            if (model.getCampaignData().getTemplate() != null) {
                WhatsAppTemplateRequest t = model.getCampaignData().getTemplate();
                Map<String, Object> templateMap = new LinkedHashMap<>();
                templateMap.put("templateName", t.getTemplateName());
                
                // Clean language to extract just the string code
                String lang = t.getLanguage();
                // When the stored language contains the word code and a double quote, the text
                // after the first colon is kept with every non-letter character stripped. For
                // example {"code":"es"} becomes es. Any other value passes through unchanged.
                if (lang != null && lang.contains("code") && lang.contains("\"")) {
                    String[] parts = lang.split(":");
                    if(parts.length > 1) lang = parts[1].replaceAll("[^a-zA-Z]", "");
                }
                templateMap.put("language", lang);
                templateMap.put("canal", t.getCanal());
                templateMap.put("categoria", t.getCategoria());
                templateMap.put("header", t.getHeader());
                templateMap.put("body", t.getBody());
                
                // templateParams wins when it is non-null, and the plain template field is used
                // only as a fallback.
                templateMap.put("template", t.getTemplateParams() != null ? t.getTemplateParams() : t.getTemplate());
                // The campaign status is repeated inside the template map besides the top-level
                // status entry.
                templateMap.put("status", model.getStatus());
                
                dataMap.put("template", templateMap);
            }
            // Excluir listCamping del CampaignData principal ya que se muestra paginado
            map.put("campaignData", dataMap);
        }
        map.put("scheduledAt", model.getScheduledAt());
        map.put("campaignHeaderId", model.getCampaignHeaderId());
        map.put("status", model.getStatus());
        map.put("createdAt", model.getCreatedAt());
        map.put("processedAt", model.getProcessedAt());
        map.put("errorMessage", model.getErrorMessage());
        map.put("recurrenceType", model.getRecurrenceType());
        map.put("recurrenceInterval", model.getRecurrenceInterval());
        map.put("recurrenceEndDate", model.getRecurrenceEndDate());
        
        // Tipo derivado de la recurrencia
        String type = (model.getRecurrenceType() != null && !"NONE".equalsIgnoreCase(model.getRecurrenceType()))
                ? "RECURRING" : "SINGLE";
        map.put("type", type);
        map.put("metaDefinition", model.getMetaDefinition());
        
        return map;
    }

    /**
     * Returns the run after the given model's scheduledAt, or null when there is no next run. Null
     * covers recurrenceType null or NONE, an unrecognised type, and an INTERVAL with a missing or
     * non-positive interval; getGroupedCampaigns relies on that null to end its projection.
     */
    private LocalDateTime calculateNext(ScheduledCampaignModel currentModel) {
        if (currentModel.getRecurrenceType() == null || "NONE".equalsIgnoreCase(currentModel.getRecurrenceType())) {
            return null;
        }
        
        LocalDateTime current = currentModel.getScheduledAt();
        LocalDateTime next = null;

        // The type is matched in upper case, so values such as weekly and WEEKLY behave the same.
        switch (currentModel.getRecurrenceType().toUpperCase()) {
            case "DAILY":
                next = current.plusDays(1);
                break;
            case "WEEKLY":
                next = current.plusWeeks(1);
                break;
            case "MONTHLY":
                // El siguiente mes mismo día.
                next = current.plusMonths(1);
                break;
            case "INTERVAL":
                if (currentModel.getRecurrenceInterval() != null && currentModel.getRecurrenceInterval() > 0) {
                    // The interval counts days; for example an interval of 3 moves day 10 to day
                    // 13.
                    next = current.plusDays(currentModel.getRecurrenceInterval());
                }
                break;
        }
        return next;
    }

    @Override
    public Mono<Map<String, Object>> getCampaignDetail(String scheduledCampaignId, String conversationId, int page, int size) {
        // An unknown id yields an empty Mono rather than an error, since flatMap never runs.
        return repository.findById(scheduledCampaignId)
                .flatMap(scheduled -> {
                    String headerId = scheduled.getCampaignHeaderId();
                    Mono<List<CampaignModel>> messagesMono;

                    // Without a header id no messages have been sent yet, so rows are built from
                    // the recipient list instead of being read from the DAO.
                    if (headerId == null) {
                        // Si no hay header (pendientes), construimos la lista virtual desde la programación
                        if (scheduled.getCampaignData() != null && scheduled.getCampaignData().getListCamping() != null) {
                           // Each recipient becomes an unsaved CampaignModel with status pending.
                           // Its number fills conversationId, so the same substring filter works
                           // for pending and sent rows.
                           List<CampaignModel> pendingMessages = scheduled.getCampaignData().getListCamping().stream().map(recipient -> {
                                CampaignModel model = new CampaignModel();
                                model.setConversationId(recipient.getNumber());
                                model.setMessageStatus("pending");
                                model.setCreatedAt(scheduled.getCreatedAt());
                                model.setUserName(scheduled.getCampaignData().getUserName());
                                model.setCanal(scheduled.getCampaignData().getTemplate() != null ? scheduled.getCampaignData().getTemplate().getCanal() : null);
                                model.setCategoria(scheduled.getCampaignData().getTemplate() != null ? scheduled.getCampaignData().getTemplate().getCategoria() : null);
                                model.setMessageTemplate("Pending dispatch..."); 
                                model.setSend(false);
                                return model;
                            })
                            .filter(msg -> conversationId == null || conversationId.isEmpty() || (msg.getConversationId() != null && msg.getConversationId().contains(conversationId)))
                            .collect(Collectors.toList());
                           messagesMono = Mono.just(pendingMessages);
                        } else {
                            messagesMono = Mono.just(Collections.emptyList());
                        }
                    } else {
                         // Once a header id exists, the real sent messages are read and filtered
                         // with the same rule as the pending rows.
                         messagesMono = campaignMessageDAO.getCampaignsForExportByHeaderId(headerId)
                                 .filter(msg -> conversationId == null || conversationId.isEmpty() || (msg.getConversationId() != null && msg.getConversationId().contains(conversationId)))
                                 .collectList();
                    }

                    return messagesMono.map(messages -> {
                        Map<String, Object> result = new LinkedHashMap<>();
                        // 1. ScheduledCampaign section
                        result.put("scheduledCampaign", convertCampaignToMapWithPagination(scheduled));

                        // 2. Execution results section (Paginated)
                        int totalElements = messages.size();
                        // Paging works as in getGroupedCampaigns. An out-of-range page gives empty
                        // content, with totals still taken from the filtered list.
                        int fromIndex = page * size;
                        int toIndex = Math.min(fromIndex + size, totalElements);
                        
                        List<CampaignModel> pagedMessages = Collections.emptyList();
                        if (fromIndex < totalElements) {
                            pagedMessages = messages.subList(fromIndex, toIndex);
                        }

                        // The paged rows go under sendcampaign, next to the flattened scheduled
                        // document under scheduledCampaign.
                        Map<String, Object> sendCampaignPaged = createPagedResponse(pagedMessages, page, size, totalElements);
                        result.put("sendcampaign", sendCampaignPaged);

                        return result;
                    });
                });
    }

    @Override
    public Flux<ScheduledCampaignResponseDTO> getRecurringCampaignsStats(LocalDateTime start, LocalDateTime end) {
        // Builds one statistics entry for each recurring series found in the window, combining
        // message counts across all runs of that series.
        return repository.findByScheduledAtBetween(start, end)
                .collectList()
                .flatMapMany(campaigns -> {
                    // Groups by seriesId with the id as fallback, the same keys that
                    // getGroupedCampaigns uses.
                    Map<String, List<ScheduledCampaignModel>> grouped = new LinkedHashMap<>();
                    for (ScheduledCampaignModel c : campaigns) {
                        String key = c.getSeriesId() != null ? c.getSeriesId() : c.getId();
                        grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
                    }

                    return Flux.fromIterable(grouped.entrySet())
                            .filter(entry -> {
                                List<ScheduledCampaignModel> list = entry.getValue();
                                ScheduledCampaignModel first = list.get(0);
                                // Uses the same recurring test as getGroupedCampaigns. The lists
                                // are not sorted here, so first is the first document the
                                // repository emitted for the group.
                                return list.size() > 1 || (first.getRecurrenceType() != null && !"NONE".equalsIgnoreCase(first.getRecurrenceType()));
                            })
                            .concatMap(entry -> {
                                List<ScheduledCampaignModel> list = entry.getValue();
                                
                                // Only runs that have already produced a non-empty header id
                                // contribute messages to the counts.
                                List<String> headerIds = list.stream()
                                        .map(ScheduledCampaignModel::getCampaignHeaderId)
                                        .filter(h -> h != null && !h.isEmpty())
                                        .collect(Collectors.toList());

                                Mono<ScheduledCampaignStatsDTO> statsMono;
                                if (headerIds.isEmpty()) {
                                    // A series with no executed runs still appears, with all five
                                    // counters at zero.
                                    statsMono = Mono.just(new ScheduledCampaignStatsDTO(0L, 0L, 0L, 0L, 0L));
                                } else {
                                    statsMono = campaignMessageDAO.findMessageStatusCountsByHeaderIds(headerIds)
                                            .collectList()
                                            .map(counts -> {
                                                long leido = 0;
                                                long entregado = 0;
                                                long error = 0;
                                                long meta = 0;
                                                long total = 0;

                                                for (ReportCampaignStatuses s : counts) {
                                                    String status = s.getMessageStatus() != null ? s.getMessageStatus().toLowerCase() : "unknown";
                                                    // A null count counts as zero. Each row adds its
                                                    // count to total and then to exactly one bucket, so
                                                    // the four buckets always sum to total.
                                                    long count = s.getCount() != null ? s.getCount().intValue() : 0;
                                                    total += count;
                                                    
                                                    // Statuses are compared in lower case. read,
                                                    // delivered and the three failure names each have a
                                                    // bucket, and every other status, including unknown,
                                                    // goes to the fourth bucket.
                                                    if (status.equals("read")) leido += count;
                                                    else if (status.equals("delivered")) entregado += count;
                                                    else if (status.equals("failed") || status.equals("error") || status.equals("undeliverable")) error += count;
                                                    else meta += count;
                                                }
                                                return new ScheduledCampaignStatsDTO(leido, entregado, error, meta, total);
                                            });
                                }

                                return statsMono.map(stats -> {
                                    ScheduledCampaignModel first = list.get(0);
                                    // History lists only COMPLETED runs, oldest first, while the
                                    // missing list stays empty in this view.
                                    List<ScheduledCampaignDTO> done = list.stream()
                                            .filter(c -> "COMPLETED".equalsIgnoreCase(c.getStatus()))
                                            .sorted((c1, c2) -> c1.getScheduledAt().compareTo(c2.getScheduledAt()))
                                            .map(this::mapToDTO)
                                            .collect(Collectors.toList());

                                    // El DTO del grupo usa el primer item y las estadísticas agregadas de la serie
                                    ScheduledCampaignResponseDTO response = mapToRecurringResponse(first, done, Collections.emptyList());
                                    response.setStats(stats);
                                    return response;
                                });
                            });
                });
    }

    @Override
    public Mono<ScheduledCampaignModel> updateScheduledCampaign(String id, ACUpdateScheduledCampaignRequest request) {
        // A missing id turns into an error here instead of an empty result.
        return repository.findById(id)
                .switchIfEmpty(Mono.error(new RuntimeException("Campaign not found")))
                .flatMap(existing -> {
                    // Validate status
                    if (!"PENDING".equalsIgnoreCase(existing.getStatus())
                            && !"ERROR".equalsIgnoreCase(existing.getStatus())) {
                        return Mono.error(
                                new RuntimeException("Cannot edit a campaign that is already " + existing.getStatus()));
                    }

                    // Merge campaign data
                    ACUpdateCampaignDataRequest newDataUpdate = request.getCampaignData();
                    CampaignDataRequest newData = new CampaignDataRequest();

                    // The existing values are copied first and then overridden field by field. A
                    // request without campaignData therefore keeps the old data.
                    if (existing.getCampaignData() != null) {
                        // Copy existing
                        CampaignDataRequest oldData = existing.getCampaignData();
                        newData.setTemplate(oldData.getTemplate());
                        newData.setListCamping(oldData.getListCamping());
                        newData.setUserName(oldData.getUserName());
                    }

                    if (newDataUpdate != null) {
                        if (newDataUpdate.getUserName() != null) {
                            newData.setUserName(newDataUpdate.getUserName());
                        }
                        // A null or empty recipient list in the request keeps the existing
                        // recipients, so the list cannot be cleared through this path.
                        if (newDataUpdate.getListCamping() != null && !newDataUpdate.getListCamping().isEmpty()) {
                            newData.setListCamping(newDataUpdate.getListCamping());
                        }

                        // The canal is the only template field taken from the request. When there
                        // is no template yet, a new one is created that holds only the canal.
                        if (newDataUpdate.getTemplate() != null) {
                            if (newData.getTemplate() != null) {
                                // Only the canal of the template is updated
                                newData.getTemplate().setCanal(newDataUpdate.getTemplate().getCanal());
                            } else {
                                WhatsAppTemplateRequest newTemplate = new WhatsAppTemplateRequest();
                                newTemplate.setCanal(newDataUpdate.getTemplate().getCanal());
                                newData.setTemplate(newTemplate);
                            }
                        }
                    }

                    // The merged data is set on the loaded document before the date checks. A
                    // failed check below returns an error without saving, so nothing is written.
                    existing.setCampaignData(newData);

                    // Update schedule
                    if (request.getScheduledAt() != null) {
                        // An edited date must be in the future. A valid date also refreshes
                        // originalScheduledDay, as scheduleCampaign does.
                        if (request.getScheduledAt().isBefore(LocalDateTime.now())) {
                            return Mono.error(new RuntimeException("Scheduled date must be in the future"));
                        }
                        existing.setScheduledAt(request.getScheduledAt());
                        existing.setOriginalScheduledDay(request.getScheduledAt().getDayOfMonth());
                    }

                    // Update recurrence
                    if (request.getRecurrenceType() != null) {
                         // A SINGLE campaign cannot be turned into a recurring one here.
                        if ("SINGLE".equalsIgnoreCase(existing.getType()) && !"NONE".equalsIgnoreCase(request.getRecurrenceType())) {
                            log.warn("Attempt to change SINGLE campaign {} to RECURRING ignored.", id);
                        } else {
                            existing.setRecurrenceType(request.getRecurrenceType());
                            if ("INTERVAL".equalsIgnoreCase(request.getRecurrenceType())) {
                                existing.setRecurrenceInterval(request.getRecurrenceInterval());
                            } else {
                                existing.setRecurrenceInterval(null);
                            }
                            // Both branches store the request's end date, so leaving it out of an
                            // accepted recurrence change clears any previous end date.
                            if (request.getRecurrenceEndDate() != null) {
                                if (request.getRecurrenceEndDate().isBefore(LocalDateTime.now())) {
                                    return Mono.error(new RuntimeException("Recurrence end date must be in the future"));
                                }
                                existing.setRecurrenceEndDate(request.getRecurrenceEndDate());
                            } else {
                                existing.setRecurrenceEndDate(request.getRecurrenceEndDate()); // Can be null
                            }
                            
                            // Update type consistent with recurrence
                            if (!"NONE".equalsIgnoreCase(request.getRecurrenceType())) {
                                existing.setType("RECURRING");
                            } else {
                                existing.setType("SINGLE");
                            }
                        }
                    }

                    // Update Series Name
                    if (request.getSeriesName() != null) {
                        existing.setSeriesName(request.getSeriesName());
                    }

                    // Update Programer Type (Implicitly sets Type and handles disablement of recurrence)
                    if (request.getProgramerType() != null) {
                        if ("single".equalsIgnoreCase(request.getProgramerType())) {
                            existing.setType("SINGLE");
                            // Si es SINGLE, deshabilitar recurrencia
                            existing.setRecurrenceType("NONE");
                            existing.setRecurrenceInterval(0);
                            existing.setRecurrenceEndDate(null);
                        } else if ("recurrent".equalsIgnoreCase(request.getProgramerType())) {
                            existing.setType("RECURRING");
                             // recurrent takes the request's recurrenceType only when the document
                             // had none or NONE, so an existing recurrence type is kept.
                             if (existing.getRecurrenceType() == null || "NONE".equalsIgnoreCase(existing.getRecurrenceType())) {
                                 // Sin recurrencia previa: se toma el recurrenceType del request si viene
                                 if (request.getRecurrenceType() != null) {
                                     existing.setRecurrenceType(request.getRecurrenceType());
                                 }
                             }
                        }
                    }

                    log.info("Updating campaign {}", id);
                    return repository.save(existing);
                });
    }

    @Override
    public Mono<ScheduledCampaignModel> updateStatus(String id, String newStatus) {
        return repository.findById(id)
                .switchIfEmpty(Mono.error(new RuntimeException("Campaign not found")))
                .flatMap(campaign -> {
                    // Runs that are PROCESSING or COMPLETED are locked, and ERROR or any other
                    // status may still be moved.
                    if ("PROCESSING".equalsIgnoreCase(campaign.getStatus())
                            || "COMPLETED".equalsIgnoreCase(campaign.getStatus())) {
                        return Mono.error(
                                new RuntimeException("Cannot change status of a " + campaign.getStatus() + " campaign"));
                    }

                    // The target is upper-cased before the check, so paused is stored as PAUSED.
                    // Anything outside the three allowed values is rejected.
                    String normalizedStatus = newStatus.toUpperCase();
                    if (!List.of("PENDING", "PAUSED", "CANCELLED").contains(normalizedStatus)) {
                        return Mono.error(
                                new RuntimeException("Invalid status. Allowed: PENDING, PAUSED, CANCELLED"));
                    }

                    campaign.setStatus(normalizedStatus);
                    log.info("Changing campaign {} status to {}", id, normalizedStatus);
                    return repository.save(campaign);
                });
    }

    @Override
    public Mono<ScheduledCampaignModel> findById(String id) {
        return repository.findById(id);
    }

    @Override
    public Mono<PagedScheduledCampaignResponseDTO<ScheduledCampaignResponseDTO>> getSeriesHistory(String seriesId, int page, int size) {
        // Returns every run of one series, newest first, with per-run message statistics for the
        // requested page.
        return repository.findBySeriesId(seriesId)
                .collectList()
                .flatMap(campaigns -> {
                    // Sorting newest first happens before paging, so page 0 holds the latest runs.
                    campaigns.sort((c1, c2) -> c2.getScheduledAt().compareTo(c1.getScheduledAt()));
                    
                    int totalElements = campaigns.size();
                    int fromIndex = page * size;
                    int toIndex = Math.min(fromIndex + size, totalElements);
                    
                    // A page past the end returns early with empty content, and no DAO query is
                    // made.
                    if (fromIndex >= totalElements) {
                        return Mono.just(createPagedResponseDTO(Collections.emptyList(), page, size, totalElements));
                    }
                    
                    List<ScheduledCampaignModel> pagedModels = campaigns.subList(fromIndex, toIndex);
                    
                    // Statistics are fetched only for the runs on the current page, one message
                    // lookup per run that has a header id.
                    return Flux.fromIterable(pagedModels)
                            .flatMap(model -> {
                                Mono<ScheduledCampaignStatsDTO> statsMono;
                                if (model.getCampaignHeaderId() == null) {
                                    statsMono = Mono.just(new ScheduledCampaignStatsDTO(0L, 0L, 0L, 0L, 0L));
                                } else {
                                    statsMono = campaignMessageDAO.getCampaignsForExportByHeaderId(model.getCampaignHeaderId())
                                            .collectList()
                                            .map(messages -> {
                                                // Here each message is counted once and total is the
                                                // list size, whereas getRecurringCampaignsStats adds
                                                // up pre-aggregated counts.
                                                long leido = 0, entregado = 0, error = 0, meta = 0, total = messages.size();
                                                for (CampaignModel msg : messages) {
                                                    String s = msg.getMessageStatus();
                                                    if (s == null) s = "unknown";
                                                    s = s.toLowerCase();
                                                    if (s.equals("read")) leido++;
                                                    else if (s.equals("delivered")) entregado++;
                                                    else if (s.equals("failed") || s.equals("error") || s.equals("undeliverable")) error++;
                                                    else meta++;
                                                }
                                                return new ScheduledCampaignStatsDTO(leido, entregado, error, meta, total);
                                            });
                                }
                                
                                return statsMono.map(stats -> {
                                    ScheduledCampaignResponseDTO dto = mapToSingleResponse(model);
                                    dto.setStats(stats);
                                    return dto;
                                });
                            })
                            .collectList()
                            .map(pagedContent -> createPagedResponseDTO(pagedContent, page, size, totalElements));
                });
    }

    @Override
    public Mono<ScheduledCampaignStatsDTO> getCampaignStats(String id) {
        return repository.findById(id)
                .switchIfEmpty(Mono.error(new RuntimeException("Campaign not found")))
                .flatMap(campaign -> {
                    // A run with no header has sent nothing, so zero counters are returned without
                    // querying the DAO.
                    if (campaign.getCampaignHeaderId() == null) {
                        // Si no hay header, asumimos que no se han procesado mensajes
                        return Mono.just(new ScheduledCampaignStatsDTO(0L, 0L, 0L, 0L, 0L));
                    }
                    
                    return campaignMessageDAO.getCampaignsForExportByHeaderId(campaign.getCampaignHeaderId())
                            .collectList()
                            .map(messages -> {
                                // Uses the same buckets as getSeriesHistory: read, delivered, the
                                // three failure names, and everything else in the fourth bucket.
                                long leido = 0, entregado = 0, error = 0, meta = 0, total = messages.size();
                                for (CampaignModel msg : messages) {
                                    String s = msg.getMessageStatus();
                                    if (s == null) s = "unknown";
                                    s = s.toLowerCase();
                                    if (s.equals("read")) leido++;
                                    else if (s.equals("delivered")) entregado++;
                                    else if (s.equals("failed") || s.equals("error") || s.equals("undeliverable")) error++;
                                    else meta++; // sent, pending, accepted, etc.
                                }
                                return new ScheduledCampaignStatsDTO(leido, entregado, error, meta, total);
                            });
                });
    }

    @Override
    public Mono<ScheduledCampaignModel> getEditableCampaignBySeriesId(String seriesId) {
        return repository.findBySeriesId(seriesId)
                .collectList()
                .flatMap(campaigns -> {
                    // Buscar la primera (más cercana en el tiempo) que sea PENDING
                    List<ScheduledCampaignModel> pending = campaigns.stream()
                            .filter(c -> "PENDING".equalsIgnoreCase(c.getStatus()))
                            .sorted((c1, c2) -> c1.getScheduledAt().compareTo(c2.getScheduledAt()))
                            .collect(Collectors.toList());

                    // An error is raised when the series has no PENDING run, which also covers an
                    // unknown seriesId because the list is then empty.
                    if (pending.isEmpty()) {
                        return Mono.error(new RuntimeException("No editable (PENDING) campaign found for series: " + seriesId));
                    }
                    // Sorted ascending by scheduledAt, so the earliest pending run is the one
                    // handed back for editing.
                    return Mono.just(pending.get(0));
                });
    }

    /**
     * Copies every displayed field, including the full campaign data with recipients, into the DTO
     * embedded in responses and in history lists.
     */
    private ScheduledCampaignDTO mapToDTO(ScheduledCampaignModel model) {
        return ScheduledCampaignDTO.builder()
                .id(model.getId())
                .seriesId(model.getSeriesId())
                .seriesName(model.getSeriesName())
                .scheduledAt(model.getScheduledAt())
                .status(model.getStatus())
                .recurrenceType(model.getRecurrenceType())
                .recurrenceInterval(model.getRecurrenceInterval())
                .recurrenceEndDate(model.getRecurrenceEndDate())
                .metaDefinition(model.getMetaDefinition())
                .campaignData(model.getCampaignData())
                .campaignHeaderId(model.getCampaignHeaderId())
                .createdAt(model.getCreatedAt())
                .processedAt(model.getProcessedAt())
                .errorMessage(model.getErrorMessage())
                .build();
    }

    /**
     * Wraps one run as a SINGLE response. It falls back to the id when seriesId is null and sets
     * sortDate from scheduledAt for the list ordering.
     */
    private ScheduledCampaignResponseDTO mapToSingleResponse(ScheduledCampaignModel model) {
        return ScheduledCampaignResponseDTO.builder()
                .type("SINGLE")
                .seriesId(model.getSeriesId() != null ? model.getSeriesId() : model.getId())
                .seriesName(model.getSeriesName())
                .createdAt(model.getCreatedAt())
                .campaign(mapToDTO(model))
                .sortDate(model.getScheduledAt()) // Usado para el sort interno
                .build();
    }

    /**
     * Builds a series response from its anchor run. Recurrence fields and sortDate come from that
     * one document, and history and missing are passed through unchanged.
     */
    private ScheduledCampaignResponseDTO mapToRecurringResponse(ScheduledCampaignModel first, List<ScheduledCampaignDTO> history, List<LocalDateTime> missing) {
        return ScheduledCampaignResponseDTO.builder()
                .type("RECURRING")
                .seriesId(first.getSeriesId() != null ? first.getSeriesId() : first.getId())
                .seriesName(first.getSeriesName())
                .createdAt(first.getCreatedAt()) // Created at of the first one
                .recurrenceType(first.getRecurrenceType())
                .recurrenceInterval(first.getRecurrenceInterval())
                .recurrenceEndDate(first.getRecurrenceEndDate())
                .history(history)
                .missing(missing)
                .sortDate(first.getScheduledAt())
                .build();
    }

    /**
     * Same page arithmetic as createPagedResponse, returned as a typed DTO. For example 0 elements
     * with size 10 give 0 pages and hasNext false.
     */
    private <T> PagedScheduledCampaignResponseDTO<T> createPagedResponseDTO(List<T> content, int page, int size, long totalElements) {
        int totalPages = size > 0 ? (int) Math.ceil((double) totalElements / size) : 0;
        boolean hasNext = (page + 1) * size < totalElements;
        boolean hasPrevious = page > 0;

        return PagedScheduledCampaignResponseDTO.<T>builder()
                .content(content)
                .totalElements(totalElements)
                .totalPages(totalPages)
                .page(page)
                .size(size)
                .hasNext(hasNext)
                .hasPrevious(hasPrevious)
                .build();
    }
}
