/*
 * Wraps the WhatsApp Cloud API calls behind ApiWhatsAppService: reading templates, posting
 * template messages, and pulling conversation analytics, which it then turns into a per-category
 * cost summary. Each call reads its URL and bearer token from the Spring Environment when it runs
 * and builds a fresh WebClient from the injected builder. getConversationSummary depends on
 * getConversationAnalytics, so a failed analytics request ends as an empty summary rather than an
 * error. No state is shared between calls beyond the injected builder, the environment and the
 * static random source.
 */
package com.lanvedor.campaign.client.whatsapp;

import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ConversationAnalyticsResponse;
import com.lanvedor.campaign.data.ConversationSummary;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.TemplateData;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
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
     * A builder rather than a built client; each method calls build(), so every request gets its
     * own WebClient with the builder's shared configuration.
     */
    private final WebClient.Builder webClient;
    private final Environment env;
    private static final String CHAR_POOL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public Mono<TemplateData> getTemplates() {
        // Both properties are looked up on every call. A missing key yields null, so the URI or
        // the "Bearer " header would be built from null.
        var WHATSAPP_API_TEMPLATE = env.getProperty("whatsapp.api.templates");
        var apiToken = env.getProperty("whatsapp.token");

        /**
         * inicio request a meta
         */
        return webClient.build().get().uri(WHATSAPP_API_TEMPLATE).header("Authorization", "Bearer " + apiToken).retrieve().bodyToMono(TemplateData.class)
                .doOnNext(response -> log.info("Call success to templates meta"))
                .doOnError(e -> log.error("Error on get templates from meta", e));
    }

    @Override
    public Mono<String> sendMessageTemplateToWhatsAppAPI(Object payload) {
        var apiToken = env.getProperty("whatsapp.token");
        var WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        log.warn(payload.toString());

        return webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .header("Authorization", "Bearer " + apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(payload))
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("Message template sent successfully: {}", response))
                .doOnError(e -> log.error("Error sending message template", e));
    }

    /**
     * Spring supplies both dependencies through this constructor, since the fields are final.
     */
    public ApiWhatsApp(final WebClient.Builder webClient, final Environment env) {
        this.webClient = webClient;
        this.env = env;
    }

    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {
        // Definir los costos por tipo de conversación
        final double MARKETING_COST = 0.1542;
        final double UTILITY_COST = 0.0235;
        final double SERVICE_COST = 0.0881;

        return getConversationAnalytics(fecha_inicio, fecha_fin).map(response -> {
            // Flattens every daily data point from all data entries and sums conversation counts
            // per category string. Grouping matches the category text exactly, while the switch
            // below upper-cases it, so "marketing" and "MARKETING" would form two rows priced at
            // the same rate.
            Map<String, Integer> conversationCounts = response
                    .getConversationAnalytics()
                    .getData()
                    .stream()
                    .flatMap(data -> data.getDataPoints().stream())
                    .collect(Collectors.groupingBy(
                            ConversationAnalyticsResponse.DataPoint::getConversationCategory,
                            Collectors.summingInt(ConversationAnalyticsResponse.DataPoint::getConversation)
                    ));

            List<ConversationSummary> summaries = conversationCounts.entrySet().stream()
                    .map(entry -> {
                        String category = entry.getKey();
                        int totalConversations = entry.getValue();
                        double costPerConversation = 0.0;

                        // Each known category gets a fixed per-conversation price. Any other
                        // category keeps 0.0, so it still appears with its count but adds nothing
                        // to the cost.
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
                            default:
                                // Manejar categorías desconocidas o agregar más casos según sea necesario
                                break;
                        }

                        // Per-category cost is not rounded. For example, 10 MARKETING
                        // conversations give 10 × 0.1542 = 1.542.
                        double totalCost = totalConversations * costPerConversation;
                        return new ConversationSummary(category, totalConversations, totalCost);
                    })
                    .collect(Collectors.toList());

            // Sums the unrounded per-category costs before rounding once. For example, 1.542 for
            // MARKETING plus 4 × 0.0235 = 0.094 for UTILITY gives 1.636.
            double totalCost = summaries.stream()
                    .mapToDouble(ConversationSummary::getTotalCost)
                    .sum();

            // Going through BigDecimal.valueOf applies HALF_UP to the decimal text of the double,
            // so 1.636 becomes 1.64. The per-category figures inside summaries stay unrounded.
            totalCost = BigDecimal.valueOf(totalCost)
                    .setScale(2, RoundingMode.HALF_UP)
                    .doubleValue();

            return new ConversationSummaryResponse(summaries, totalCost);
        });
    }

    public Mono<ConversationAnalyticsResponse> getConversationAnalytics(Date fecha_inicio, Date fecha_fin) {
        var WHATSAPP_API_URL = env.getProperty("whatsapp.api.business.url");
        var TOKEN = env.getProperty("whatsapp.token");

        // The Graph query takes Unix seconds, so the milliseconds are divided by 1000 and the
        // remainder is dropped; 2500 ms becomes 2.
        long fecha_inicio_tsp = fecha_inicio.getTime() / 1000;
        long fecha_fin_tsp = fecha_fin.getTime() / 1000;

        return webClient.build()
                .get()
                .uri(WHATSAPP_API_URL + "/?fields=conversation_analytics.start(" + fecha_inicio_tsp + ").end(" + fecha_fin_tsp + ").granularity(DAILY).dimensions(CONVERSATION_CATEGORY).conversation_types(REGULAR)")
                .header("Authorization", "Bearer " + TOKEN)
                .retrieve()
                .bodyToMono(ConversationAnalyticsResponse.class)
                .doOnError(e -> log.error("Error downloading file", e))
                .onErrorResume(e -> Mono.empty());
    }

    // Function to generate a random string
    private String generateRandomId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHAR_POOL.charAt(RANDOM.nextInt(CHAR_POOL.length())));
        }
        return sb.toString();
    }

    @Override
    public Mono<String> sendMessageTemplate(WhatsAppCampaignModel request) {
        log.info("request: {}", request);
        var apiToken = env.getProperty("whatsapp.token");
        var WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        return webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .header("Authorization", "Bearer " + apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(request))
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("Message template sent successfully: {}", response))
                .doOnError(e -> log.error("Error sending message template", e));
    }
}
