package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.documents.HistoryConversation;
import com.lanvedor.campaign.documents.HistoryConversationItem;
import com.lanvedor.campaign.helpers.HistoryConversationItemHelper;
import com.lanvedor.campaign.repository.HistoryConversationItemRepository;
import com.lanvedor.campaign.service.HistoryConversationItemService;
import com.lanvedor.campaign.service.HistoryConversationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación del servicio para gestionar el historial de conversaciones.
 *
 * <p>Esta clase se encarga de interactuar con el repositorio de
 * {@link HistoryConversationItem} para realizar operaciones como guardar respuestas del usuario
 * y consultar conteos de mensajes y usuarios en un rango de fechas.</p>
 *
 * <p>Principales responsabilidades:</p>
 * <ul>
 *     <li>Guardar respuestas individuales</li>
 *     <li>Obtener el mensaje asociado a un ID Meta</li>
 *     <li>Contar mensajes por día en un rango de fechas</li>
 *     <li>Generar el reporte de sesiones de usuario y mensajes por rol</li>
 * </ul>
 *
 *
 * @see HistoryConversationItemService
 * @see HistoryConversationItem
 * @see HistoryConversationItemRepository
 *
 */
@Service
public class HistoryConversationItemServiceImpl implements HistoryConversationItemService {

    /**
     * Logger para registrar eventos de la clase.
     */
    private static final Logger log = LoggerFactory.getLogger(HistoryConversationItemServiceImpl.class);

    /**
     * Repositorio para acceder a los datos de {@link HistoryConversationItem}.
     */
    private final HistoryConversationItemRepository historyConversationItemRepository;
    private final HistoryConversationService historyConversationService;
    private final HistoryConversationItemHelper historyConversationItemHelper;

    /**
     * {@inheritDoc}
     *
     * <p>Busca un mensaje por su Meta ID. Si no se encuentra, devuelve un mensaje predeterminado.</p>
     */
    @Override
    public Mono<String> getMessageByMetaId(String metaId) {
        // Only the message text is returned. When no item has this Meta ID, the fixed fallback
        // text is emitted instead, so the result is never empty.
        return historyConversationItemRepository.findByMessageMetaId(metaId)
                .map(HistoryConversationItem::getMessage)
                .switchIfEmpty(Mono.just("No se encontró el mensaje respondido"));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Guarda un objeto {@link HistoryConversationItem}, incluyendo mensajes de usuarios,
     * asesores o del sistema, y actualiza la conversación asociada.</p>
     */
    @Override
    public Mono<Void> save(HistoryConversationItem historyConversation) {
        log.info("Attempting to save HistoryConversation with createdAt: {}", historyConversation.getConversationId());

        // The item is stored first. The parent conversation is upserted only after that save
        // completes, because then() subscribes to it only on completion.
        return historyConversationItemRepository.save(historyConversation)
                .doOnSuccess(response -> log.info("UserResponse saved: {}", response))
                .then(historyConversationService.save(new HistoryConversation(
                        historyConversation.getIdPlatform(),
                        historyConversation.getNick(),
                        historyConversation.getPlatform()
                )))
                .onErrorResume(error -> {
                    log.error("Error saving UserResponse: {}", error.getMessage());
                    return Mono.empty();
                });
    }

    /**
     * This delegates to the helper unchanged. Date parsing and grouping rules belong to the
     * helper.
     */
    @Override
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam) {
        return historyConversationItemHelper.getMessagesCountByDay(startDateParam, endDateParam);
    }

    @Override
    public Mono<Map<String, Object>> getReportInformationConversations(String startDateParam, String endDateParam) {

        // The four counts are independent queries over the same date range. None of them runs
        // until the zip below is subscribed.
        Mono<Integer> usersSessionCountMono = historyConversationItemHelper.getUsersCountByDay(startDateParam, endDateParam);

        // Messages whose role is BOT or LHIA are counted together as bot messages.
        Mono<Integer> messagesCountBot = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("BOT", "LHIA"));
        Mono<Integer> messagesCountAssessor = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("ASESOR"));
        Mono<Integer> messagesCountUser = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("USER"));

        // Zip waits for all four counts. If any of them completes empty, the whole report is
        // empty. If any of them fails, the report fails.
        return Mono.zip(
                        usersSessionCountMono,
                        messagesCountBot,
                        messagesCountAssessor,
                        messagesCountUser
                )
                .map(tuple -> {
                    // These map keys make up the report's output contract. Renaming one changes
                    // what report consumers receive.
                    Map<String, Object> result = new HashMap<>();
                    result.put("userSession", tuple.getT1());
                    result.put("messagesBot", tuple.getT2());
                    result.put("messagesAssessor", tuple.getT3());
                    result.put("messagesUser", tuple.getT4());
                    return result;
                });
    }

    /**
     * Constructor de la clase.
     *
     * @param historyConversationItemRepository Repositorio de historial de conversaciones
     * @param historyConversationService Servicio de historial de conversaciones
     * @param historyConversationItemHelper Helper de consultas del historial de conversaciones
     */
    public HistoryConversationItemServiceImpl(
            final HistoryConversationItemRepository historyConversationItemRepository,
            final HistoryConversationService historyConversationService,
            final HistoryConversationItemHelper  historyConversationItemHelper) {

        this.historyConversationItemRepository = historyConversationItemRepository;
        this.historyConversationService = historyConversationService;
        this.historyConversationItemHelper = historyConversationItemHelper;
    }
}
