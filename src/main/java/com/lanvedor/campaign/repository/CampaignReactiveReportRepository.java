/*
 * Builds report data from the campaign_model collection with MongoDB aggregation pipelines run
 * through ReactiveMongoTemplate: per-conversation error details, message counts by status for a
 * date range or a set of headers, and message totals per day. Methods returning Mono collect all
 * rows into one list, so no matches gives an empty list rather than an empty Mono.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.CampaignModelHeader;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;

import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
@AllArgsConstructor
public class CampaignReactiveReportRepository {
    private final ReactiveMongoTemplate reactiveMongoTemplate;

    public Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds) {
        // Keeps messages of the given conversations whose status is neither read nor delivered;
        // $nin also matches documents with no messageStatus field, and an empty id list matches
        // nothing.
        MatchOperation match = Aggregation.match(
                Criteria.where("conversationId")
                        .in(conversationIds)
                        .and("messageStatus").nin("read", "delivered")
        );

        // Gives one output row per conversationId; with no sort stage before it, each last value
        // comes from whichever document reaches the group last, not necessarily the one with the
        // newest createdAt.
        GroupOperation group = Aggregation.group("conversationId")
                .last("conversationId").as("conversationId")
                .last("messageError").as("messageError")
                .last("createdAt").as("createdAt")
                .last("messageStatus").as("messageStatus");

        ProjectionOperation project = Aggregation.project()
                .and("conversationId").as("conversationId")
                .and("messageError").as("messageError")
                .and("createdAt").as("createdAt")
                .and("messageStatus").as("messageStatus");

        Aggregation aggregation = Aggregation.newAggregation(match, group, project);

        return reactiveMongoTemplate
                .aggregate(aggregation, "campaign_model", ErrorCampaignDetail.class)
                .collectList();
    }

    public Mono<List<ReportCampaignStatuses>> getMessageStatusCounts(LocalDateTime startDate, LocalDateTime endDate) {
        // Both bounds are inclusive (gte and lte), and documents without a messageStatus field are
        // dropped before counting.
        AggregationOperation match = Aggregation.match(Criteria.where("messageStatus").exists(true)
                .and("createdAt").gte(startDate).lte(endDate));

        // first copies the group key into a named field so ReportCampaignStatuses can read it; for
        // statuses read, read, sent this yields read with count 2 and sent with count 1, in no
        // guaranteed order.
        AggregationOperation group = Aggregation.group("messageStatus")
                .count().as("count")
                .first("messageStatus").as("messageStatus");
        Aggregation agg = Aggregation.newAggregation(match, group);
        return reactiveMongoTemplate.aggregate(agg, "campaign_model", ReportCampaignStatuses.class)
                .collectList();
    }

    public Flux<DailyCountDTO> getDailyCounts(LocalDate start, LocalDate end) {

        // Both dates are read as UTC; the end bound stops at 23:59:59, so a createdAt with a
        // fraction past that second on the last day falls outside the match.
        Date startDate = Date.from(start.atStartOfDay().toInstant(ZoneOffset.UTC));
        Date endDate   = Date.from(end.atTime(23, 59, 59).toInstant(ZoneOffset.UTC));

        MatchOperation match =
                Aggregation.match(Criteria.where("createdAt").gte(startDate).lte(endDate));

        // dateToString without a timezone formats in UTC, matching the UTC bounds above, and only
        // date and _id reach the group stage.
        ProjectionOperation project = Aggregation.project()
                .andExpression("dateToString('%Y-%m-%d', createdAt)")
                .as("date");

        GroupOperation group = Aggregation.group("date").count().as("total");
        // _id holds the yyyy-MM-dd string, whose lexical order equals calendar order, so days come
        // out oldest first; days with no messages produce no row.
        SortOperation sort = Aggregation.sort(Sort.by(Sort.Direction.ASC, "_id"));

        Aggregation aggregation =
                Aggregation.newAggregation(match, project, group, sort);

        return reactiveMongoTemplate
                .aggregate(aggregation, "campaign_model", Document.class)
                .map(d -> new DailyCountDTO(
                        d.getString("_id"),
                        d.getInteger("total")));
    }

    public Mono<CampaignModelHeader> getCampaignModelHeaderById(String headerId) {
        return reactiveMongoTemplate.findById(headerId, CampaignModelHeader.class);
    }
    
    // Estadísticas globales por headers específicos
    public Flux<ReportCampaignStatuses> findMessageStatusCountsByHeaderIds(List<String> headerIds) {
        // Unlike getMessageStatusCounts, there is no date or exists filter, so messages lacking
        // messageStatus form one group keyed null.
        AggregationOperation match = Aggregation.match(Criteria.where("campaignHeaderId").in(headerIds));
        AggregationOperation group = Aggregation.group("messageStatus").count().as("count").first("messageStatus").as("messageStatus");
        Aggregation agg = Aggregation.newAggregation(match, group);
        return reactiveMongoTemplate.aggregate(agg, "campaign_model", ReportCampaignStatuses.class);
    }
}
