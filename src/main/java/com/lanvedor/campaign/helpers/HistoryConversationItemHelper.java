/*
 * Runs MongoDB aggregations that count messages and conversations per calendar day within a
 * requested date range. Each method widens the range by one day on both sides and matches a
 * timestamp field. It then projects that timestamp to a "%Y-%m-%d" string, groups and counts by
 * it, and drops groups whose date equals a widened boundary through excludeStartAndEndDates. One
 * method streams the per-day rows; the other two sum them into a single total.
 */
package com.lanvedor.campaign.helpers;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class HistoryConversationItemHelper {

    /**
     * Collection names passed straight to aggregate; conversations are counted from the first,
     * messages from the second.
     */
    final String collectionHistoryConversation = "history_conversation";
    final String collectionHistoryConversationItem = "history_conversation_item";

    private final ReactiveMongoTemplate reactiveMongoTemplate;

    public HistoryConversationItemHelper(ReactiveMongoTemplate reactiveMongoTemplate) {
        this.reactiveMongoTemplate = reactiveMongoTemplate;
    }

    /**
     * Generar dia a dia el numero de mensajes intercambiados entre dos fechas dadas.
     */
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam) {
        // For start S and end E, the match spans midnight of S-1 up to but excluding midnight of
        // E+1, so all of E is included. The S-1 group is then removed by the filter, and E+1 never
        // appears because of lt, leaving S through E inclusive.
        LocalDate startDate = LocalDate.parse(startDateParam).minusDays(1);
        LocalDate endDate = LocalDate.parse(endDateParam).plusDays(1);

        // Aggregation para contar mensajes por día
        Aggregation aggregation = Aggregation.newAggregation(
                // Filtro de documentos por rango de fechas
                Aggregation.match(Criteria.where("createdAt").gte(startDate.atStartOfDay()).lt(endDate.atStartOfDay())),

                // Proyección para extraer solo la fecha
                Aggregation.project()
                        .andExpression("dateToString('%Y-%m-%d', createdAt)").as("dateOnly"),

                // Agrupar por fecha y contar mensajes
                Aggregation.group("dateOnly").count().as("count"),
                Aggregation.sort(Sort.Direction.ASC, "_id")
        );

        // Each emitted map holds "_id" as the day string and "count" as that day's total, sorted
        // ascending by day.
        return reactiveMongoTemplate.aggregate(aggregation, collectionHistoryConversationItem, Map.class)
                .filter(map -> excludeStartAndEndDates(map, startDate, endDate))
                .map(map -> (Map<String, Object>) map);
    }


    /**
     * Despite the name, it returns one total: the per-day counts of conversation documents,
     * grouped by the day of updatedAt, summed across the range.
     */
    public Mono<Integer> getUsersCountByDay(String startDateParam, String endDateParam) {
        LocalDate startDate = LocalDate.parse(startDateParam).minusDays(1);
        LocalDate endDate = LocalDate.parse(endDateParam).plusDays(1);


        // Aggregation para contar conversaciones por día
        Aggregation aggregation = Aggregation.newAggregation(
                // Filtro de documentos por rango de fechas
                Aggregation.match(Criteria.where("updatedAt").gte(startDate.atStartOfDay()).lt(endDate.atStartOfDay())),

                // Proyección para extraer solo la fecha
                Aggregation.project()
                        .andExpression("dateToString('%Y-%m-%d', updatedAt)").as("dateOnly"),

                // Agrupar por fecha y contar conversaciones
                Aggregation.group("dateOnly").count().as("count"),
                Aggregation.sort(Sort.Direction.ASC, "_id")
        );

        return reactiveMongoTemplate.aggregate(aggregation, collectionHistoryConversation, Map.class)
                .filter(map -> excludeStartAndEndDates(map, startDate, endDate))
                .map(data -> (Integer) data.get("count"))
                .reduce(0, Integer::sum);
    }

    /**
     * Same daily grouping as the message count, but restricted to items whose "rol" is in roles.
     * An empty list matches nothing under $in, so the total becomes 0.
     */
    public Mono<Integer> getMessagesCountByRoleAndDateRange(String startDateParam, String endDateParam, List<String> roles) {
        LocalDate startDate = LocalDate.parse(startDateParam).minusDays(1);
        LocalDate endDate = LocalDate.parse(endDateParam).plusDays(1);

        Aggregation aggregation = Aggregation.newAggregation(
                // Filtro de documentos por rango de fechas y roles
                Aggregation.match(Criteria.where("createdAt").gte(startDate.atStartOfDay()).lt(endDate.atStartOfDay())
                        .and("rol").in(roles)),

                // Proyección para extraer solo la fecha
                Aggregation.project()
                        .andExpression("dateToString('%Y-%m-%d', createdAt)").as("dateOnly"),

                // Agrupar por fecha y contar mensajes
                Aggregation.group("dateOnly").count().as("count"),
                Aggregation.sort(Sort.Direction.ASC, "_id")
        );

        return reactiveMongoTemplate.aggregate(aggregation, collectionHistoryConversationItem, Map.class)
                .filter(map -> excludeStartAndEndDates(map, startDate, endDate))
                .map(data -> (Integer) data.get("count"))
                .reduce(0, Integer::sum);
    }


    /**
     * Expects "_id" to be a day string. It rejects exactly the two widened boundary days, so S-1
     * rows are dropped; E+1 rows are already excluded by the match.
     */
    private boolean excludeStartAndEndDates(Map<String, Object> map, LocalDate startDate, LocalDate endDate) {
        String dateOnly = (String) map.get("_id");

        LocalDate mapDate = LocalDate.parse(dateOnly);
        return !mapDate.equals(startDate) && !mapDate.equals(endDate);
    }

}
