/*
 * Answers campaign message queries by delegating to the message and header DAOs, adding argument
 * checks, paging totals and CSV output. The three paged methods share one pattern. Each builds a
 * zero-based page request sorted newest first by createdAt, fetches a page and a total count, and
 * derives totalPages and last from them. getCampaignsByConversation pages messages rather than
 * headers, then resolves each message's header id to its header document in message order.
 * exportCampaigns streams CSV lines straight into the HTTP response.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchByConversationRequest;
import com.lanvedor.campaign.data.CampaignSearchMessageRequest;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.CampaignModelHeader;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.repository.service.CampaignMessageDAO;
import com.lanvedor.campaign.repository.service.CampaignModelHeaderDAO;
import com.lanvedor.campaign.service.CampaignService;
import com.lanvedor.campaign.utils.DepartmentUtil;
import com.lanvedor.campaign.utils.StatusLabelUtil;
import com.lanvedor.campaign.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class CampaignServiceImpl implements CampaignService {

    /**
     * Serves every method except getCampaignHeaders.
     */
    private final CampaignMessageDAO campaignMessageDAO;
    /**
     * Used by getCampaignHeaders and by the header lookup in getCampaignsByConversation.
     */
    private final CampaignModelHeaderDAO campaignModelHeaderDAO;


    @Override
    public Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds) {
        // The exception is thrown at call time, before any Mono exists, so callers see it directly
        // instead of as an error signal.
        if (conversationIds == null || conversationIds.isEmpty()) {
            throw new IllegalArgumentException("La lista de conversationIds no puede ser nula o vacía.");
        }
        return campaignMessageDAO.filterNumbersWithError(conversationIds);
    }

    @Override
    public Mono<List<ReportCampaignStatuses>> obtenerListaEstadisticasPorEstadoCampana(DateRequests request) {
        // Like the check above, this throws before any Mono is built.
        if (request.getStartDate() == null || request.getEndDate() == null) {
            throw new IllegalArgumentException("Las fechas no pueden ser nulas.");
        }

        LocalDateTime startDate = Utils.convertDateToLocaDateTime(request.getStartDate());
        LocalDateTime endDate = Utils.convertDateToLocaDateTime(request.getEndDate());

        return campaignMessageDAO.obtenerEstadisticaPorEstados(startDate, endDate);
    }

    @Override
    public Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate inicio, LocalDate fin) {
        // The DAO's daily rows are gathered into one list first, then passed to
        // Utils.completarDiasFaltantes together with the same start and end dates.
        return campaignMessageDAO.obtenerReporteDiario(inicio, fin)
                .collectList()
                .map(lista -> Utils.completarDiasFaltantes(lista, inicio, fin));
    }

    @Override
    public Mono<PagedResponse<CampaignModel>> findByCampaignHeaderId(CampaignSearchMessageRequest request) {

        // PageRequest.of rejects a negative page or a size below 1, so the divisions by size
        // further down never see zero.
        Pageable pageable = PageRequest.of(
                request.getPage(),
                request.getSize(),
                Sort.by(Sort.Direction.DESC, "createdAt")
        );

        Mono<List<CampaignModel>> itemsMono =
                campaignMessageDAO.findByCampaignHeaderId(request.getCampaignHeaderId(), pageable)
                        .collectList();

        Mono<Long> totalMono =
                campaignMessageDAO.countByCampaignHeaderId(request.getCampaignHeaderId());

        // zip runs the page query and the count query together and combines their results once
        // both have emitted.
        return Mono.zip(itemsMono, totalMono)
                .map(tuple -> {

                    List<CampaignModel> content = tuple.getT1();
                    long totalElements = tuple.getT2();

                    // Example: 45 elements with size 20 gives ceil(2.25) = 3 pages. Zero elements
                    // gives 0 pages.
                    int totalPages = (int) Math.ceil(
                            (double) totalElements / request.getSize()
                    );

                    // Pages are zero-based: with 3 pages, page 2 is last. With 0 pages, page 0 is
                    // also last.
                    boolean last = (request.getPage() + 1) >= totalPages;

                    return new PagedResponse<>(
                            content,
                            request.getPage(),
                            request.getSize(),
                            totalElements,
                            totalPages,
                            last
                    );
                });
    }

    @Override
    public Mono<PagedResponse<CampaignModelHeader>> getCampaignsByConversation(CampaignSearchByConversationRequest request) {

        // The page bounds apply to messages, so one page can map to fewer distinct headers than
        // its size.
        Pageable pageable = PageRequest.of(
                request.getPage(),
                request.getSize(),
                Sort.by(Sort.Direction.DESC, "createdAt")
        );

        // 1. Obtener los mensajes paginados por conversationId y entre fechas
        return campaignMessageDAO.findByConversationIdAndCreatedAtBetween(
                        request.getConversationId(),
                        request.getStartDate(),
                        request.getEndDate(),
                        pageable
                )
                .collectList()
                .flatMap(messages -> {
                    // 2. Extraer el orden de los headerIds que aparecieron en los mensajes
                    List<String> orderedHeaderIds = messages.stream()
                            .map(CampaignModel::getCampaignHeaderId)
                            .collect(Collectors.toList());

                    // An empty message page, including one past the end, answers with zero totals
                    // without running the count query.
                    if (orderedHeaderIds.isEmpty()) {
                        return Mono.just(new PagedResponse<>(Collections.emptyList(), request.getPage(), request.getSize(), 0L, 0, true));
                    }

                    // 3. "Hidratar" los headers usando los IDs únicos
                    // Usamos distinct() para evitar pedir el mismo header varias veces si la conversación se repite en el mismo header
                    List<String> uniqueIds = orderedHeaderIds.stream().distinct().collect(Collectors.toList());

                    // All distinct headers are fetched in one unpaged query. They are then put
                    // back in message order, once per message, and ids with no header are dropped.
                    // Example: messages from headers A, A, B give [A, A, B].
                    return campaignModelHeaderDAO.findByIdIn(uniqueIds, Pageable.unpaged())
                            .collectList()
                            .flatMap(headers -> {
                                // Creamos un mapa para acceso rápido a los headers por ID
                                Map<String, CampaignModelHeader> headerMap = headers.stream()
                                        .collect(Collectors.toMap(CampaignModelHeader::getId, h -> h));

                                // Mantenemos el orden de la lista de mensajes (que ya viene desc por createdAt)
                                List<CampaignModelHeader> resultList = orderedHeaderIds.stream()
                                        .map(headerMap::get)
                                        .filter(Objects::nonNull)
                                        .collect(Collectors.toList());

                                // 4. Obtener el total de mensajes para calcular la paginación correctamente
                                Mono<Long> totalMono = campaignMessageDAO.countByConversationIdAndCreatedAtBetween(
                                        request.getConversationId(),
                                        request.getStartDate(),
                                        request.getEndDate()
                                );

                                // totalElements and totalPages count messages, not headers, which
                                // keeps them consistent with the page bounds used above.
                                return totalMono.map(totalElements -> {
                                    int totalPages = (int) Math.ceil((double) totalElements / request.getSize());
                                    boolean last = (request.getPage() + 1) >= totalPages;

                                    return new PagedResponse<>(
                                            resultList,
                                            request.getPage(),
                                            request.getSize(),
                                            totalElements,
                                            totalPages,
                                            last
                                    );
                                });
                            });
                });
    }


    @Override
    public Mono<PagedResponse<CampaignModelHeader>> getCampaignHeaders(CampaignSearchRequest request) {

        // Same paging pattern, applied directly to headers whose createdAt falls in the requested
        // range.
        Pageable pageable = PageRequest.of(
                request.getPage(),
                request.getSize(),
                Sort.by(Sort.Direction.DESC, "createdAt")
        );

        Mono<List<CampaignModelHeader>> itemsMono =
                campaignModelHeaderDAO.findBetweenDatesCampaignHeader(
                        request.getStartDate(),
                        request.getEndDate(),
                        pageable
                ).collectList();

        Mono<Long> totalMono =
                campaignModelHeaderDAO.countByCreatedAtBetweenCampaignHeader(
                        request.getStartDate(),
                        request.getEndDate()
                );

        return Mono.zip(itemsMono, totalMono)
                .map(tuple -> {

                    List<CampaignModelHeader> content = tuple.getT1();
                    long totalElements = tuple.getT2();

                    int totalPages = (int) Math.ceil(
                            (double) totalElements / request.getSize()
                    );

                    boolean last = (request.getPage() + 1) >= totalPages;

                    return new PagedResponse<>(
                            content,
                            request.getPage(),
                            request.getSize(),
                            totalElements,
                            totalPages,
                            last
                    );
                });
    }

    @Override
    public Mono<Void> exportCampaigns(CampaignExportForm form, ServerHttpResponse response) {
        String campaignHeaderId = form.getCampaignHeaderId();

        // Setting the attachment disposition and content type before writeWith is needed, because
        // headers can no longer change once the body starts.
        response.getHeaders().setContentDisposition(
                ContentDisposition.attachment().filename("campaigns.csv").build()
        );
        response.getHeaders().setContentType(MediaType.TEXT_PLAIN);

        // Fields that contain a comma, quote or line break are quoted, with inner quotes doubled.
        // A null field is written as the text "null".
        String header = "Number,Name,Category,Canal,Status,Date,Observation\n";

        // startWith places the column line first. Each line, header or row, becomes its own UTF-8
        // buffer, and all seven values of a row pass through csvField.
        Flux<DataBuffer> csvContent = campaignMessageDAO.getCampaignsForExportByHeaderId(campaignHeaderId)
                .map(campaign ->
                        String.format("%s,%s,%s,%s,%s,%s,%s\n",
                                csvField(campaign.getConversationId()),
                                csvField(campaign.getUserName()),
                                csvField(campaign.getCategoria()),
                                csvField(DepartmentUtil.getDepartmentByCode(campaign.getCanal())),
                                csvField(StatusLabelUtil.getStatusLabel(campaign.getMessageStatus())),
                                csvField(StatusLabelUtil.formatLocalDateTimeEcuador(campaign.getCreatedAt())),
                                csvField(StatusLabelUtil.resolveMessageError(campaign.getMessageError()))
                        )
                )
                .startWith(header)
                .map(line -> response.bufferFactory().wrap(line.getBytes(StandardCharsets.UTF_8)));

        // Nothing is read from the DAO until writeWith subscribes. The returned Mono completes
        // when every buffer has been written.
        return response.writeWith(csvContent);
    }

    @Override
    public Mono<String> getUserNameByConversationIdAndCanal(String conversationId, String canal) {
        // Passed straight to the DAO with no checks.
        return campaignMessageDAO.getUserNameByConversationIdAndCanal(conversationId, canal);
    }

    @Override
    public Mono<List<CampaignModel>> getAllCampaigns(){
        return campaignMessageDAO.getAllCampaigns();
    }

    /**
     * Example: the value a,"b" is written as "a,""b""", while plain text without those characters
     * is returned as-is.
     */
    private static String csvField(Object value) {
        String text = String.valueOf(value);
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }


}
