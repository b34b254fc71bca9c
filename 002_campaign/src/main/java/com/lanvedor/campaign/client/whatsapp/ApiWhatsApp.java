/*
 * Calls the WhatsApp API over HTTP with a bearer token. Each method reads its endpoint URL and the
 * token from the Environment on every call, then builds a new WebClient from the injected builder.
 * Template fetches and message sends go through WebClientUtils.handleWebClientResponse, so a
 * non-2xx response or an exception gives an empty Mono instead of an error. getConversationSummary
 * builds on getConversationAnalytics: it sums conversations per category, prices them with fixed
 * per-conversation rates and adds up a rounded grand total.
 */
package com.lanvedor.campaign.client.whatsapp;

import com.lanvedor.campaign.client.utils.WebClientUtils;
import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ConversationAnalyticsResponse;
import com.lanvedor.campaign.data.ConversationSummary;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.TemplateData;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ApiWhatsApp implements ApiWhatsAppService {

    private static final Logger log = LoggerFactory.getLogger(ApiWhatsApp.class);

    /**
     * A builder rather than a client; each method calls build() to get its own WebClient.
     */
    private final WebClient.Builder webClient;
    private final Environment env;

    @Override
    public Mono<TemplateData> getTemplates() {
        String WHATSAPP_API_TEMPLATE = env.getProperty("whatsapp.api.templates");
        String apiToken = env.getProperty("whatsapp.token");
        // The body is unwrapped from the ResponseEntity, and when the helper completes empty this
        // Mono is empty too.
        return WebClientUtils.handleWebClientResponse(
                webClient.build()
                        .get()
                        .uri(WHATSAPP_API_TEMPLATE)
                        .header("Authorization", "Bearer " + apiToken),
                TemplateData.class,
                "Get templates from whatsapp meta"
        ).flatMap(response -> Mono.just(response.getBody()));
    }

    @Override
    public Mono<String> sendMessageTemplateToWhatsAppAPI(Object payload) {
        String apiToken = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        log.warn(payload.toString());
        return WebClientUtils.handleWebClientResponse(
                webClient.build()
                        .post()
                        .uri(WHATSAPP_API_URL)
                        .header("Authorization", "Bearer " + apiToken)
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(BodyInserters.fromValue(payload)),
                String.class,
                "Send message template to WhatsApp API"
        ).flatMap(response -> Mono.just(response.getBody()));
    }


    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {
        // Fixed cost per conversation for each category. Any category not matched in the switch
        // below keeps a rate of 0.0.
        final double MARKETING_COST = 0.1542;
        final double UTILITY_COST = 0.0235;
        final double SERVICE_COST = 0.0881;
        // If the analytics call failed and completed empty, map never runs and the summary Mono is
        // empty as well.
        return getConversationAnalytics(fecha_inicio, fecha_fin)
                .map(response -> {
                    // Agrupar conversaciones por categoría
                    Map<String, Integer> conversationCounts = response.getConversationAnalytics().getData().stream()
                            .flatMap(data -> data.getDataPoints().stream())
                            .collect(Collectors.groupingBy(
                                    ConversationAnalyticsResponse.DataPoint::getConversationCategory,
                                    Collectors.summingInt(ConversationAnalyticsResponse.DataPoint::getConversation)
                            ));

                    // Crear resúmenes individuales por categoría
                    List<ConversationSummary> summaries = conversationCounts.entrySet().stream()
                            .map(entry -> {
                                String category = entry.getKey();
                                int totalConversations = entry.getValue();

                                double costPerConversation = 0.0;

                                // Matching ignores case because of toUpperCase, but the summary
                                // keeps the category string exactly as the API sent it.
                                switch (category.toUpperCase()) {
                                    case "MARKETING":
                                        costPerConversation = MARKETING_COST;
                                        break;
                                    case "UTILITY":
                                        costPerConversation = UTILITY_COST;
                                        break;
                                    case "SERVICE":
                                        costPerConversation = SERVICE_COST;
                                        break;
                                }

                                // The cost per category is not rounded; only the grand total is
                                // rounded, to two places HALF_UP. For example, 10 MARKETING gives
                                // 1.542, 10 UTILITY gives 0.235, and the total 1.777 becomes 1.78.
                                double totalCost = totalConversations * costPerConversation;
                                return new ConversationSummary(category, totalConversations, totalCost);
                            })
                            .collect(Collectors.toList());

                    // Sumar todos los totalCost
                    double totalCost = summaries.stream()
                            .mapToDouble(ConversationSummary::getTotalCost)
                            .sum();

                    // redondeamos a dos dígitos
                    totalCost = BigDecimal.valueOf(totalCost).setScale(2, RoundingMode.HALF_UP).doubleValue();

                    // Retornar respuesta con resumen y total
                    return new ConversationSummaryResponse(summaries, totalCost);
                });
    }


    /**
     * The dates become Unix seconds through integer division, so the milliseconds are dropped:
     * 1700000000999 ms becomes 1700000000. Unlike the other calls, this one uses retrieve(), so a
     * non-2xx status arrives as an error, which is logged and replaced by an empty Mono.
     */
    public Mono<ConversationAnalyticsResponse> getConversationAnalytics(Date fecha_inicio, Date fecha_fin) {
        var WHATSAPP_API_URL = env.getProperty("whatsapp.api.business.url");
        var TOKEN = env.getProperty("whatsapp.token");
        // The start and end values are placed straight into the field expression, together with
        // DAILY granularity, grouping by conversation category and REGULAR conversations only.
        var fecha_inicio_tsp = fecha_inicio.getTime() / 1000;
        var fecha_fin_tsp = fecha_fin.getTime() / 1000;
        return this.webClient.build()
                .get()
                .uri(WHATSAPP_API_URL + "/?fields=conversation_analytics" +
                        ".start(" + fecha_inicio_tsp + ")" +
                        ".end(" + fecha_fin_tsp + ")" +
                        ".granularity(DAILY)" +
                        ".dimensions(CONVERSATION_CATEGORY)" +
                        ".conversation_types(REGULAR)")
                .header("Authorization", "Bearer " + TOKEN)
                .retrieve()
                .bodyToMono(ConversationAnalyticsResponse.class)
                .doOnError(e -> log.error("Error downloading file", e))
                .onErrorResume(e -> Mono.empty());
    }

    /**
     * Posts to the same endpoint and with the same headers as sendMessageTemplateToWhatsAppAPI,
     * but takes the typed campaign model as the JSON body.
     */
    @Override
    public Mono<String> sendMessageTemplate(WhatsAppCampaignModel request) {
        final String apiToken = env.getProperty("whatsapp.token");
        final String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        return WebClientUtils.handleWebClientResponse(
                webClient.build()
                        .post()
                        .uri(WHATSAPP_API_URL)
                        .header("Authorization", "Bearer " + apiToken)
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(BodyInserters.fromValue(request)),
                String.class,
                "Send message template to WhatsApp API"
        ).flatMap(response -> Mono.just(response.getBody()));
    }

    public ApiWhatsApp(final WebClient.Builder webClient,
                       final Environment env) {
        this.webClient = webClient;
        this.env = env;
    }
}
