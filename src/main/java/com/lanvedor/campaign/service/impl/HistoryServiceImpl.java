/*
 * Builds paged responses from repository queries, using offset = page × size with zero-based pages
 * plus a separate count to derive totalPages and the last flag. Client history runs the count
 * first and only then fetches the page. The message report runs its page and count queries
 * together through Mono.zip.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.entity.Client;
import com.lanvedor.campaign.entity.VwReportHistoryMessage;
import com.lanvedor.campaign.repository.ClientRepository;
import com.lanvedor.campaign.repository.VwReportHistoryMessageRepository;
import com.lanvedor.campaign.service.HistoryService;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class HistoryServiceImpl implements HistoryService {

    private static final Logger log = LoggerFactory.getLogger(HistoryServiceImpl.class);

    private final ClientRepository clientRepository;
    private final VwReportHistoryMessageRepository historyMessageRepository;

    @Override
    public Mono<PagedResponse<Client>> getHistoryConversations(int page, int size, String sortDirection, String filterValue) {
        // The cast makes the multiplication long, so large page × size values do not overflow int.
        // For example, page 3 with size 20 gives offset 60.
        long offset = (long) page * size;
        // Null, empty, or the literal "undefined" in any letter case become an empty string, so
        // both queries receive a non-null filter.
        final String filter = (filterValue != null && !filterValue.isEmpty() && !filterValue.equalsIgnoreCase("undefined"))
                ? filterValue : "";

        // The page query starts only after the count emits. For example, 45 rows with size 20
        // gives ceil(2.25) = 3 pages.
        return clientRepository.countFiltered(filter).flatMap(totalElements -> {
            int totalPages = (int) Math.ceil((double) totalElements / size);
            // Page 2 of 3 is last because 3 >= 3. With zero matches, totalPages is 0 and any
            // non-negative page is reported as last.
            boolean isLast = (page + 1) >= totalPages;

            return clientRepository.findFiltered(filter, size, offset)
                    .collectList()
                    .map(content -> new PagedResponse<>(
                            content, page, size, totalElements, totalPages, isLast
                    ));
        });
    }

    @Override
    public Mono<PagedResponse<VwReportHistoryMessage>> getCampaigReportHistoryMessage(int page, int size, String sortDirection, String idPlatform) {
        // Unlike getHistoryConversations, the offset stays int here, so page × size must fit in
        // int range.
        int offset = page * size;

        // idPlatform is the only filter passed to both queries. zip emits only once both have
        // produced a value.
        Mono<List<VwReportHistoryMessage>> itemsMono = historyMessageRepository.findByHistoryMessageAtBetween(idPlatform, size, offset).collectList();
        Mono<Long> totalMono = historyMessageRepository.countByHistoryMessageBetween(idPlatform);

        return Mono.zip(itemsMono, totalMono).map(tuple -> {
            List<VwReportHistoryMessage> content = tuple.getT1();
            Long totalElements = tuple.getT2();
            // This is the same paging math as the client query. For example, 41 rows with size 10
            // gives 5 pages, and page 4 is the last.
            int totalPages = (int) Math.ceil((double) totalElements / size);
            boolean last = (page + 1) >= totalPages;

            return new PagedResponse<>(
                    content,
                    page,
                    size,
                    totalElements,
                    totalPages,
                    last
            );
        });
    }
    /**
     * Truncates seconds and nanoseconds, for example 10:15:42.5 becomes 10:15:00. A null argument
     * throws NullPointerException.
     */
    public LocalDateTime transformarFecha(LocalDateTime dateTime) {
        return dateTime.withSecond(0).withNano(0);
    }

    public HistoryServiceImpl(final ClientRepository clientRepository, final VwReportHistoryMessageRepository historyMessageRepository) {
        this.clientRepository = clientRepository;
        this.historyMessageRepository = historyMessageRepository;
    }
}
