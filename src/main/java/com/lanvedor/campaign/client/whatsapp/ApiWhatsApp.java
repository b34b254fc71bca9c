/*
 * Sends messages and queries through a WhatsApp-style HTTP API using the whatsappWebClient bean,
 * with each base URL and the bearer token read from Spring configuration on every call. Template
 * and campaign sends delegate to WebClientUtils and yield only the response body. Text, image,
 * document, video and audio sends build a JSON map by hand and reduce the reply to a message id
 * through getMessageMetaId. getConversationSummary chains onto getConversationAnalytics, summing
 * daily data points per category and pricing them. Media download and analytics turn any error
 * into an empty result, while the hand-built sends only log errors and let them propagate.
 */
package com.lanvedor.campaign.client.whatsapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.utils.WebClientUtils;
import com.lanvedor.campaign.client.whatsapp.models.FileMessageRequest;
import com.lanvedor.campaign.client.whatsapp.models.FileModelWhatsapp;
import com.lanvedor.campaign.client.whatsapp.models.TextMessageRequest;
import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ConversationAnalyticsResponse;
import com.lanvedor.campaign.data.ConversationSummary;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.TemplateData;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ApiWhatsApp implements ApiWhatsAppService {

    private static final Logger log = LoggerFactory.getLogger(ApiWhatsApp.class);

    private final WebClient webClient;

    private final Environment env;
    /**
     * Used only by getMessageMetaId to parse the JSON replies of the media and text sends.
     */
    private final ObjectMapper objectMapper;

    /**
     * The qualifier selects the same WebClient bean that TsaApiServiceImpl injects.
     */
    public ApiWhatsApp(@Qualifier("whatsappWebClient") WebClient webClient,
                       Environment env,
                       ObjectMapper objectMapper) {
        this.webClient = webClient;
        this.env = env;
        this.objectMapper = objectMapper;
    }
    @Override
    public Mono<TemplateData> getTemplates() {
        String WHATSAPP_API_TEMPLATE = env.getProperty("whatsapp.api.templates");
        String apiToken = env.getProperty("whatsapp.token");
        // The helper receives the prepared request, the target type and a description string; its
        // result exposes getBody(), which is unwrapped so callers receive the TemplateData itself.
        return WebClientUtils.handleWebClientResponse(
                        webClient.get()
                                .uri(WHATSAPP_API_TEMPLATE)
                                .header("Authorization", "Bearer " + apiToken),
                        TemplateData.class,
                        "Get templates from whatsapp meta")
                .flatMap(response -> Mono.just(response.getBody()));
    }

    @Override
    public Mono<String> sendMessageTemplateToWhatsAppAPI(Object payload) {
        String apiToken = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        log.info("WHATSAPP_API_URL: {}", WHATSAPP_API_URL);
        // The whole payload is written at warn level via toString before sending.
        log.warn(payload.toString());
        // The payload is any object and is serialized as JSON as is, with no envelope added.
        return WebClientUtils.handleWebClientResponse(
                        webClient.post()
                                .uri(WHATSAPP_API_URL)
                                .header("Authorization", "Bearer " + apiToken)
                                .contentType(MediaType.APPLICATION_JSON)
                                .body(BodyInserters.fromValue(payload)),
                        String.class,
                        "Send message template to WhatsApp API")
                .flatMap(response -> Mono.just(response.getBody()));
    }
    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {

        // Fixed per-conversation rates by category; a category's count is multiplied by its rate,
        // e.g. 10 MARKETING conversations cost 10 × 0.1542 = 1.542.
        double MARKETING_COST = 0.1542;

        double UTILITY_COST = 0.0235;

        double SERVICE_COST = 0.0881;

        // If the analytics call fails, getConversationAnalytics completes empty, so this map never
        // runs and the summary Mono also completes empty instead of erroring.
        return getConversationAnalytics(fecha_inicio, fecha_fin)
                .map(response -> {
                    // Extract conversations by category
                    Map<String, Integer> conversationCounts = response.getConversationAnalytics().getData()
                            .stream()
                            .flatMap(data -> data.getDataPoints().stream())
                            .collect(Collectors.groupingBy(
                                    ConversationAnalyticsResponse.DataPoint::getConversationCategory,
                                    Collectors.summingInt(ConversationAnalyticsResponse.DataPoint::getConversation)));

                    // Calculate cost for each category
                    List<ConversationSummary> summaries = conversationCounts.entrySet().stream()
                            .map(entry -> {
                                // Counts were already summed across every day and every data entry
                                // sharing a category, so each category arrives here once, e.g.
                                // daily MARKETING points of 3 and 7 give 10.
                                String category = entry.getKey();
                                int totalConversations = entry.getValue();
                                // The switch matches the upper-cased category, so "marketing" and
                                // "MARKETING" price alike; any other category keeps this 0.0 rate
                                // and still appears in the summary with zero cost.
                                double costPerConversation = 0.0;

                                // Switch statement for calculating cost per conversation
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
                                        break;
                                }

                                // Per-category costs stay unrounded; only the grand total below is
                                // rounded.
                                double totalCost = totalConversations * costPerConversation;
                                return new ConversationSummary(category, totalConversations, totalCost);
                            })
                            .collect(Collectors.toList());

                    // Calculate the total cost
                    double totalCost = summaries.stream()
                            .mapToDouble(ConversationSummary::getTotalCost)
                            .sum();

                    // Round the total cost to 2 decimal places
                    totalCost = BigDecimal.valueOf(totalCost)
                            .setScale(2, RoundingMode.HALF_UP).doubleValue();

                    // Example: 10 MARKETING and 40 UTILITY give 1.542 + 0.94 = 2.482, which
                    // HALF_UP at two decimals turns into a total of 2.48, while the individual
                    // summaries keep 1.542 and 0.94.
                    return new ConversationSummaryResponse(summaries, totalCost);
                });
    }

    // Asynchronous method to fetch conversation analytics
    public Mono<ConversationAnalyticsResponse> getConversationAnalytics(Date fecha_inicio, Date fecha_fin) {
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.business.url");
        String TOKEN = env.getProperty("whatsapp.token");
        // to timestamp
        long fecha_inicio_tsp = fecha_inicio.getTime() / 1000;
        // Integer division truncates to whole seconds, e.g. 5,999 ms becomes 5, so both bounds
        // lose their sub-second part.
        long fecha_fin_tsp = fecha_fin.getTime() / 1000;

        // The query asks for DAILY analytics between those seconds, split by CONVERSATION_CATEGORY
        // for REGULAR conversations, which is the shape getConversationSummary groups on; any
        // error is logged and replaced by an empty Mono.
        return webClient.get()
                .uri(WHATSAPP_API_URL+"/?fields=conversation_analytics.start("+fecha_inicio_tsp+").end("+fecha_fin_tsp+").granularity(DAILY).dimensions(CONVERSATION_CATEGORY).conversation_types(REGULAR)")
                .header("Authorization", "Bearer " + TOKEN)
                .retrieve()
                .bodyToMono(ConversationAnalyticsResponse.class)
                .doOnError(e -> log.error("Error downloading file", e))
                .onErrorResume(e -> Mono.empty());
    }

    @Override
    public Mono<String> sendMessageTemplate(WhatsAppCampaignModel request) {
        String apiToken = env.getProperty("whatsapp.token");
        // Same endpoint and headers as sendMessageTemplateToWhatsAppAPI, but the body is the typed
        // campaign model serialized as JSON.
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        return WebClientUtils.handleWebClientResponse(
                webClient.post()
                        .uri(WHATSAPP_API_URL)
                        .header("Authorization", "Bearer " + apiToken)
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(BodyInserters.fromValue(request)),
                String.class,
                "Send message template to WhatsApp API")
                .flatMap(response -> Mono.just(response.getBody()));
    }

    @Override
    public Mono<FileModelWhatsapp> downloadMediaFile(String mediaId) {
        log.info("Downloading mediaFile from {}", mediaId);
        String apiToken = env.getProperty("whatsapp.token");
        String templateUrlMediaFile = env.getProperty("whatsapp.api.media");
        // The media property must be set; otherwise replace throws NullPointerException before a
        // request is built, whereas HTTP or decoding failures later only yield an empty Mono.
        templateUrlMediaFile = templateUrlMediaFile.replace("{mediaId}", mediaId);
        return webClient.get()
                .uri(templateUrlMediaFile)
                .header("Authorization", "Bearer " + apiToken)
                .retrieve()
                .bodyToMono(FileModelWhatsapp.class)
                .doOnError(e -> log.error("Error downloading file", e))
                .onErrorResume(e -> Mono.empty());

    }

    @Override
    public Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest req) {
        log.info("Sending text message to {}", req.getPhoneNumber());
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);
        // The body carries the product marker, recipient, type "text" and a nested text object,
        // e.g. message "Hi" gives "text": {"body": "Hi"}.
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "text");
        body.put("text", Collections.singletonMap("body", req.getMessage()));

        return webClient.post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> {
                    // By default retrieve turns 4xx and 5xx replies into errors, so this branch
                    // sees only non-error statuses, and any status other than 200 is logged as a
                    // failure. Either way the flatMap that follows rewraps the reply as 200 OK
                    // carrying only the extracted message id.
                    if (response.getStatusCode() == HttpStatus.OK) {
                        log.info("Text message sent successfully!");
                    } else {
                        log.error("Failed to send text message: " + response.getBody());
                    }
                }).flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))));

    }

    @Override
    public Mono<ResponseEntity<String>> sendImageMessage(FileMessageRequest req) {
        log.info("Sending image {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);
        // Same envelope as the text message, with the media details in a nested map under the key
        // named by the type.
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "image");
        Map<String, Object> image = new HashMap<>();
        image.put("link", req.getFileUrl());
        // The caption key is omitted when the caption is null or empty, so "" sends no caption at
        // all.
        if (req.getCaption() != null && !req.getCaption().isEmpty()) {
            image.put("caption", req.getCaption());
        }
        body.put("image", image);
        // The reply is rewrapped as 200 OK whose body is the extracted message id; doOnError,
        // placed after flatMap, sees both request failures and anything thrown while mapping, logs
        // them, and lets the error propagate.
        return webClient.post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Image message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))

                .doOnError(error -> log.error("Error sending image message: ", error));
    }

    @Override
    public Mono<ResponseEntity<String>> sendDocumentMessage(FileMessageRequest req) {
        log.info("Sending image {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "document");
        // Same shape as the image message, but the link and optional caption go under "document".
        Map<String, Object> file = new HashMap<>();
        file.put("link", req.getFileUrl());
        if (req.getCaption() != null && !req.getCaption().isEmpty()) {
            file.put("caption", req.getCaption());
        }
        body.put("document", file);
        return webClient.post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Image message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))
                .doOnError(error -> log.error("Error sending video message: ", error));
    }

    @Override
    public Mono<ResponseEntity<String>> sendVideoMessage(FileMessageRequest req) {
        log.info("Sending image {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "video");
        // Same shape again, with the link and optional caption under "video".
        Map<String, Object> video = new HashMap<>();
        video.put("link", req.getFileUrl());
        if (req.getCaption() != null && !req.getCaption().isEmpty()) {
            video.put("caption", req.getCaption());
        }
        body.put("video", video);
        return webClient.post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Image message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))
                .doOnError(error -> log.error("Error sending video message: ", error));
    }

    @Override
    public Mono<ResponseEntity<String>> sendAudioMessage(FileMessageRequest req) {
        log.info("Sending audio {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);

        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "audio");

        // Audio carries only the link; no caption is added even if the request has one.
        Map<String, Object> file = new HashMap<>();
        file.put("link", req.getFileUrl());
        body.put("audio", file);
        return webClient.post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Audio message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))
                .doOnError(error -> log.error("Error sending audio message: ", error));

    }


    /**
     * Reads the id of the first element of the reply's "messages" array, e.g.
     * {"messages":[{"id":"abc"}]} gives "abc". When "messages" is absent, not an array or empty,
     * or when parsing throws, a fresh random UUID is returned instead, so callers get a string in
     * every case and a generated value looks the same to them as one from the reply.
     */
    private String getMessageMetaId(String jsonString) {
        try {
            JsonNode rootNode = objectMapper.readTree(jsonString);

            // Navegar al array "messages" y obtener el primer objeto
            JsonNode messagesNode = rootNode.path("messages");

            // A missing "messages" field gives a missing node from path, whose isArray is false,
            // so that case takes the UUID branch rather than throwing.
            if (messagesNode.isArray() && messagesNode.size() > 0) {
                String messageId = messagesNode.get(0).path("id").asText();
                System.out.println("ID del mensaje: " + messageId);
                return messageId;
            } else {
                System.out.println("No se encontr\u00f3 el ID del mensaje.");
                return UUID.randomUUID().toString();
            }
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

}
