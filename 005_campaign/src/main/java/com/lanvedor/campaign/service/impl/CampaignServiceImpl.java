package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.entity.TCampaign;
import com.lanvedor.campaign.entity.VwReportCampaignStated;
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
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reactive campaign service; the repositories return Flux results that are collected into lists
 * before returning.
 */
@Service
public class CampaignServiceImpl implements CampaignService {

    private static final Logger log = LoggerFactory.getLogger(CampaignServiceImpl.class);

    private final CampaignRepository campaignRepository;
    private final CampaignDetailRepository campaignDetailRepository;

    /**
     * Saves the campaign header with the current creation timestamp.
     * @param headerCamapaign the TCampaign entity containing campaign header information.
     * @return a saved TCampaign entity.
     */
    @Override
    public Mono<TCampaign> saveCampaignHeader(TCampaign headerCamapaign) {
        // The creation time is always overwritten here, so any value set by the caller is lost.
        headerCamapaign.setCreatedAt(LocalDateTime.now());
        return campaignRepository.save(headerCamapaign);
    }

    /**
     * Filters numbers with errors based on the conversation IDs.
     * @param conversationIds the list of conversation IDs.
     * @return a Mono with the list of ErrorCampaignDetail entities.
     */
    @Override
    public Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds) {
        // Thrown synchronously, so callers see the exception before any Mono is returned.
        if (conversationIds == null || conversationIds.isEmpty()) {
            throw new IllegalArgumentException("La lista de conversationIds no puede ser nula o vacía.");
        }
        return campaignDetailRepository.filterNumbersWithError(conversationIds).collectList();
    }

    @Override
    public Mono<List<ReportCampaignStatuses>> obtenerListaEstadisticasPorEstadoCampana(DateRequests request) {
        // Only the dates are checked; a null request itself throws NullPointerException.
        if (request.getStartDate() == null || request.getEndDate() == null) {
            throw new IllegalArgumentException("Las fechas no pueden ser nulas.");
        }

        // Widens whole days into a start and end timestamp so the range covers both end dates
        // completely.
        LocalDateTime startDate = DateUtils.convertToLocalDateTimeStart(request.getStartDate());
        LocalDateTime endDate = DateUtils.convertToLocalDateTimeEnd(request.getEndDate());

        return campaignDetailRepository.getMessageStatusCounts(startDate, endDate).collectList();
    }

    /**
     * Gets the daily counts of campaigns between two dates.
     * @param inicio the start date.
     * @param fin the end date.
     * @return a Mono with the list of DailyCountDTO entities, missing days completed.
     */
    @Override
    public Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate inicio, LocalDate fin) {
        LocalDateTime startDate = DateUtils.convertToLocalDateTimeStart(inicio);
        LocalDateTime endDate = DateUtils.convertToLocalDateTimeEnd(fin);
        // Days with no rows are added afterwards by completarDiasFaltantes, so the list covers
        // every day from inicio to fin.
        return campaignDetailRepository.getDailyCounts(startDate, endDate).collectList().map(lista ->
                Utils.completarDiasFaltantes(lista, inicio, fin));
    }

    /**
     * Retrieves a report of campaign statuses based on the search request parameters.
     * @param request the CampaignSearchRequest containing search parameters.
     * @return a Mono of PagedResponse containing VwReportCampaignStated entities.
     */
    @Override
    public Mono<PagedResponse<VwReportCampaignStated>> getCampaigReportStated(CampaignSearchRequest request) {
        log.info("fechas: {}   {}", transformarFecha(request.getStartDate()), transformarFecha(request.getEndDate()));
        int page = request.getPage();
        int size = request.getSize();
        // Zero-based page: page 2 with size 10 skips 20 rows.
        int offset = page * size;

        Mono<List<VwReportCampaignStated>> itemsMono = campaignDetailRepository.findByCampaignCreatedAtBetween(transformarFecha(request.getStartDate()), transformarFecha(request.getEndDate()), size, offset).collectList();
        Mono<Long> totalMono = campaignDetailRepository.countByCampaignCreatedAtBetween(transformarFecha(request.getStartDate()), transformarFecha(request.getEndDate()));

        // Item and count queries run together; zip emits only when both have completed.
        return Mono.zip(itemsMono, totalMono).map(tuple -> {
            List<VwReportCampaignStated> content = tuple.getT1();
            Long totalElements = tuple.getT2();
            // Example: 25 rows at size 10 give ceil(2.5) = 3 pages. A size of 0 yields Infinity,
            // cast to Integer.MAX_VALUE.
            int totalPages = (int) Math.ceil((double) totalElements / size);
            // With 0 rows totalPages is 0, so page 0 is reported as last.
            boolean last = page + 1 >= totalPages;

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
     * Exports campaign data to a CSV file.
     * @param form the CampaignExportForm containing export parameters.
     * @param response the ServerHttpResponse to write the CSV data to.
     * @return a Mono<Void> indicating completion of the export operation.
     */
    @Override
    public Mono<Void> exportCampaigns(CampaignExportForm form, ServerHttpResponse response) {
        Long campaignHeaderId = form.getCampaignHeaderId();

        // Establecemos los encabezados HTTP para la descarga
        response.getHeaders().setContentDisposition(ContentDisposition.attachment()
                .filename("campaign_report.csv")
                .build());
        // Sent as plain text although the attachment is named .csv.
        response.getHeaders().setContentType(MediaType.TEXT_PLAIN);

        // Escribir encabezado CSV

        String header = "CampaignId,TemplateName,Category,User,CampaignCreatedAt,PhoneId,StateType,StateCreatedAt\n";

        // Escribir filas de datos
        Flux<DataBuffer> csvContent = campaignDetailRepository.exportReportStatedCsv(campaignHeaderId)
                .doOnNext(cam -> log.info("cam : {}", cam))
                .map(row -> {
                    // Text fields that contain a comma, quote or line break are quoted, with inner
                    // quotes doubled. The %d fields expect integral ids.
                    String line = String.format("%d,%s,%s,%s,%s,%d,%s,%s\n",
                            row.getCampaignId(),
                            csvField(row.getTemplateName()),
                            csvField(row.getCategoryName()),
                            csvField(row.getUserName()),
                            StatusLabelUtil.formatLocalDateTimeEcuador(row.getCampaignCreatedAt()),
                            row.getPhoneId(),
                            csvField(row.getStateType()),
                            StatusLabelUtil.formatLocalDateTimeEcuador(row.getStateCreatedAt()));
                    return line;
                })
                .startWith(header)
                .map(line -> response.bufferFactory().wrap(line.getBytes(StandardCharsets.UTF_8)));

        // The response is streamed one buffer per line as rows arrive.
        return response.writeWith(csvContent);
    }

    /**
     * Drops seconds and nanos so both queries filter on whole minutes; a null value throws
     * NullPointerException.
     */
    public LocalDateTime transformarFecha(LocalDateTime dateTime) {
        return dateTime.withSecond(0).withNano(0);
    }

    private static String csvField(Object value) {
        String text = String.valueOf(value);
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    public CampaignServiceImpl(final CampaignRepository campaignRepository, final CampaignDetailRepository campaignDetailRepository) {
        this.campaignRepository = campaignRepository;
        this.campaignDetailRepository = campaignDetailRepository;
    }
}
