/*
 * Serves read-only queries over stored flow submissions and turns each repository row into a
 * FlowSubmissionDto through the mapper. The by-flow query is paged: it first counts the flow's
 * rows, then fetches one page by limit and offset, and wraps the DTOs with pagination metadata
 * built from that count. The by-contact query returns every matching row as one unpaged list. Both
 * methods only log errors and pass them on; nothing is caught or replaced.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.FlowSubmissionDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.mapper.FlowSubmissionMapper;
import com.lanvedor.campaign.repository.FlowResponseRepository;
import com.lanvedor.campaign.service.services.FlowResponseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de consulta de respuestas de Flow.
 *
 * Responsabilidades:
 * 1. Consultar respuestas por flow (con paginación)
 * 2. Consultar respuestas por contacto
 * 3. Retornar respuestas mapeadas a DTO
 */
@Service
public class FlowResponseServiceImpl implements FlowResponseService {

    private static final Logger log = LoggerFactory.getLogger(FlowResponseServiceImpl.class);

    private final FlowResponseRepository flowResponseRepository;
    private final FlowSubmissionMapper mapper;

    // ========================================
    // CONSULTAR RESPUESTAS POR FLOW (PAGINADO)
    // ========================================

    @Override
    public Mono<PagedResponse<FlowSubmissionDto>> findAllByFlow(Long flowId, Integer page, Integer size) {
        // A null, zero or negative page falls back to 1, and a size of that kind falls back to 20.
        // This keeps the offset below non-negative and keeps the page-count division away from
        // zero.
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        // The cast to long happens before the multiplication, so a large page number times the
        // size cannot wrap around the int range; page 3 with size 20 gives offset 40.
        long offset = (long) (finalPage - 1) * finalSize;

        log.info("📥 [FLOW-RESPONSES] flowId={} page={} size={}", flowId, finalPage, finalSize);

        // The count runs first, and the page query is nested inside its flatMap so that the
        // metadata lambda sees both totalCount and the collected page of DTOs.
        return flowResponseRepository.countByFlowId(flowId)
                .flatMap(totalCount ->
                        flowResponseRepository.findAllPagedByFlowId(flowId, finalSize, offset)
                                .map(mapper::toDto)
                                .collectList()
                                .map(dtos -> {
                                    // Example: 45 rows with size 20 give ceil(2.25) = 3 pages.
                                    // With no rows the result is 0 pages, so hasNextPage is false
                                    // and nextPage is null.
                                    int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                                    long toIndex = Math.min(offset + finalSize, totalCount);

                                    // from and to are the 1-based positions of the first and last
                                    // row on the page. Page 3 of size 20 over 45 rows gives from
                                    // 41 and to min(60, 45) = 45, with no next page and previous
                                    // page 2. An empty result reports from 0 and to 0.
                                    PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                                            .currentPage(finalPage)
                                            .perPage(finalSize)
                                            .totalPages(totalPages)
                                            .totalCount(totalCount)
                                            .from(totalCount == 0 ? 0 : offset + 1)
                                            .to(toIndex)
                                            .hasNextPage(finalPage < totalPages)
                                            .hasPrevPage(finalPage > 1)
                                            .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                            .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                            .build();

                                    return PagedResponse.<FlowSubmissionDto>builder()
                                            .content(dtos)
                                            .pagination(metadata)
                                            .build();
                                })
                )
                .doOnSuccess(v -> log.info("✅ [FLOW-RESPONSES] Consulta completada para flowId={}", flowId))
                .doOnError(e -> log.error("❌ [FLOW-RESPONSES] Error consultando respuestas de flowId={}: {}", flowId, e.getMessage()));
    }

    // ========================================
    // CONSULTAR RESPUESTAS POR CONTACTO
    // ========================================

    @Override
    public Mono<List<FlowSubmissionDto>> findAllByContact(String contactPhone, Long businessPhoneId) {
        log.info("📥 [FLOW-RESPONSES] contactPhone={} businessPhoneId={}", contactPhone, businessPhoneId);

        // Returns all submissions for the pair of contact phone and business phone, with no
        // paging. When nothing matches, collectList yields an empty list, so the success log
        // reports 0.
        return flowResponseRepository.findAllByContactPhoneAndBusinessPhoneId(contactPhone, businessPhoneId)
                .map(mapper::toDto)
                .collectList()
                .doOnSuccess(v -> log.info("✅ [FLOW-RESPONSES] {} respuestas encontradas para contacto {}", v.size(), contactPhone))
                .doOnError(e -> log.error("❌ [FLOW-RESPONSES] Error consultando respuestas de contacto {}: {}", contactPhone, e.getMessage()));
    }

    // ========================================
    // CONSTRUCTOR
    // ========================================

    public FlowResponseServiceImpl(final FlowResponseRepository flowResponseRepository,
                                    final FlowSubmissionMapper mapper) {
        this.flowResponseRepository = flowResponseRepository;
        this.mapper = mapper;
    }
}
