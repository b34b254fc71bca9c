/*
 * Implements CampaignService on top of two reactive repositories, one for campaign headers and one
 * for detail rows. The paged lookups zip a page query with a count query into a PagedResponse. The
 * date-range reports turn LocalDate bounds into LocalDateTime with DateUtils before querying. The
 * export streams detail rows as CSV lines straight into the HTTP response, filling some columns
 * from the header record.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchMessageRequest;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.entity.TCampaign;
import com.lanvedor.campaign.entity.TCampaignDetail;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.service.CampaignService;
import com.lanvedor.campaign.utils.DateUtils;
import com.lanvedor.campaign.utils.StatusLabelUtil;
import com.lanvedor.campaign.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@Service
public class CampaignServiceImpl implements CampaignService {

    private static final Logger log = LoggerFactory.getLogger(CampaignServiceImpl.class);

    private final CampaignRepository campaignRepository;
    private final CampaignDetailRepository campaignDetailRepository;
    @Override
    public Mono<TCampaign> saveCampaignHeader(TCampaign headerCamapaign) {

        // The creation time is set here, overwriting any value from the caller. Both paged queries
        // sort on this field.
        headerCamapaign.setCreatedAt(LocalDateTime.now());

        return campaignRepository.save(headerCamapaign);

    }

    @Override
    public Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds) {

          // This is thrown when the method is called, before any Mono exists, so the caller gets
          // an exception rather than an error signal.
          if (conversationIds == null || conversationIds.isEmpty()) {
              throw new IllegalArgumentException("La lista de conversationIds no puede ser nula o vacía.");
          }

        return campaignDetailRepository.filterNumbersWithError(conversationIds).collectList();
    }

    @Override
    public Mono<List<ReportCampaignStatuses>> obtenerListaEstadisticasPorEstadoCampana(DateRequests request) {

        // This is checked before any conversion, and it is thrown synchronously like the check in
        // filterNumbersWithError.
        if (request.getStartDate() == null || request.getEndDate() == null) {
            throw new IllegalArgumentException("Las fechas no pueden ser nulas.");
        }

        LocalDateTime startDate = DateUtils.convertToLocalDateTimeStart(request.getStartDate());
        LocalDateTime endDate = DateUtils.convertToLocalDateTimeEnd(request.getEndDate());
        return campaignDetailRepository.getMessageStatusCounts(startDate, endDate).collectList();
    }


    @Override
    public Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate inicio, LocalDate fin) {

        LocalDateTime startDate = DateUtils.convertToLocalDateTimeStart(inicio);
        LocalDateTime endDate = DateUtils.convertToLocalDateTimeEnd(fin);
        Mono<List<DailyCountDTO>> lista = campaignDetailRepository.getDailyCounts(startDate, endDate).collectList();
        // The collected rows and the original LocalDate bounds go to Utils.completarDiasFaltantes,
        // and its list is the one returned.
        return lista.map(l -> Utils.completarDiasFaltantes(l, inicio, fin));

    }

    public Mono<PagedResponse<TCampaignDetail>> findByCampaignHeaderId(CampaignSearchMessageRequest request) {

        // Spring Data's PageRequest.of rejects a negative page or a size below one with
        // IllegalArgumentException, thrown before any query runs.
        Pageable pageable = PageRequest.of(request.getPage(), request.getSize(),
                Sort.by(Sort.Direction.DESC, "createdAt"));

        Mono<List<TCampaignDetail>> itemsMono = campaignDetailRepository
                .findByCampaignId(request.getCampaignHeaderId(), pageable)
                .collectList();

        Mono<Long> totalMono = campaignDetailRepository.countByCampaignId(
                request.getCampaignHeaderId());

        // zip emits once both the page query and the count query have produced a value. The page
        // content and the total come from separate queries.
        return Mono.zip(itemsMono, totalMono)
                .map(tuple -> {
                    List<TCampaignDetail> content = tuple.getT1();
                    long totalElements = tuple.getT2();
                    // For example, 45 rows with size 10 gives ceil(4.5) = 5 pages, so page 4 is
                    // last because 4+1 >= 5. With 0 rows, totalPages is 0 and page 0 is still
                    // marked last.
                    int totalPages = (int) Math.ceil((double) totalElements / request.getSize());
                    boolean last = request.getPage() + 1 >= totalPages;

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

    public Mono<PagedResponse<TCampaign>> getCampaignHeaders(CampaignSearchRequest request) {

        Pageable pageable = PageRequest.of(request.getPage(), request.getSize(),
                Sort.by(Sort.Direction.DESC, "createdAt"));

        // The same paging arithmetic as findByCampaignHeaderId applies, but headers are filtered
        // by creation time between the request's two dates. The count query uses the same bounds
        // so that the total matches the filter.
        Mono<List<TCampaign>> itemsMono = campaignRepository.findByCreatedAtBetween(
                        request.getStartDate(),
                        request.getEndDate(),
                        pageable)
                .collectList();

        Mono<Long> totalMono = campaignRepository.countByCreatedAtBetween(
                request.getStartDate(),
                request.getEndDate());

        return Mono.zip(itemsMono, totalMono)
                .map(tuple -> {
                    List<TCampaign> content = tuple.getT1();
                    long totalElements = tuple.getT2();
                    int totalPages = (int) Math.ceil((double) totalElements / request.getSize());
                    boolean last = request.getPage() + 1 >= totalPages;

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
    public Mono<Void> exportCampaigns(
            CampaignExportForm form,
            ServerHttpResponse response) {

        // This one ID is used twice: first to load the header, then to stream its detail rows.
        Long campaignHeaderId = form.getCampaignHeaderId();

        // Headers are set before the body is written. They are set even when no header is found
        // and nothing is written.
        response.getHeaders().setContentDisposition(
                ContentDisposition.attachment()
                        .filename("campaigns.csv")
                        .build()
        );
        response.getHeaders().setContentType(MediaType.TEXT_PLAIN);

        // The seven column names match, in order, the seven placeholders in the row format below.
        String header = "Number,Name,Category,Canal,Status,Date,Observation\n";

        // If no header matches, the Mono is empty, flatMap never runs, and the returned Mono
        // completes without writing a body.
        return campaignRepository.findCsvCampaignById(campaignHeaderId)
                .flatMap(campaignHeader -> {
                    log.info("Exporting campaigns for campaignHeader: {}", campaignHeader);

                    // Each detail row becomes one line. Name, category and channel are repeated on
                    // every line from the single header record. Status, date and observation come
                    // from the row, through StatusLabelUtil.
                    Flux<DataBuffer> csvContent =
                            campaignDetailRepository.getByCampaignId(campaignHeaderId)
                                    .map(campaign -> String.format(
                                            "%s,%s,%s,%s,%s,%s,%s\n",
                                            csvField(campaign.getConversationId()),
                                            csvField(campaignHeader.getUserName()),
                                            csvField(campaignHeader.getCategoryName()),
                                            csvField(campaignHeader.getChannelCode()),
                                            csvField(StatusLabelUtil.getStatusLabel(campaign.getMessageStatus())),
                                            csvField(StatusLabelUtil.formatLocalDateTimeEcuador(campaign.getCreatedAt())),
                                            csvField(StatusLabelUtil.resolveMessageError(campaign.getMessageError()))
                                    ))
                                    .startWith(header)
                                    .map(line -> response.bufferFactory()
                                            .wrap(line.getBytes(StandardCharsets.UTF_8)));

                    // writeWith subscribes to the flux. The Mono completes after the header line
                    // and all detail lines have been sent as UTF-8 buffers.
                    return response.writeWith(csvContent);
                });
    }


    private static String csvField(Object value) {
        // String.valueOf turns null into the text "null", so a missing value is exported as that
        // word, not as an empty cell.
        String text = String.valueOf(value);
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            // A value containing a comma, quote or line break is wrapped in quotes, with each
            // inner quote doubled. For example, a,"b" becomes "a,""b""".
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    public CampaignServiceImpl(final CampaignRepository campaignRepository,
                               final CampaignDetailRepository campaignDetailRepository) {
        this.campaignRepository = campaignRepository;
        this.campaignDetailRepository = campaignDetailRepository;
    }
}
