package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.HistoryConversationItem;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

/**
 * Repositorio reactivo para acceder a los ítems de conversación (HistoryConversationItem)
 * almacenados en MongoDB.
 *
 * <p>Proporciona una operación personalizada para buscar un ítem específico por su metaId.</p>
 */
public interface HistoryConversationItemRepository
        extends ReactiveMongoRepository<HistoryConversationItem, String> {

    /**
     * Busca un ítem de conversación a partir del identificador del mensaje en Meta.
     *
     * @param metaId identificador del mensaje en Meta
     * @return el ítem correspondiente encapsulado en un {@link Mono}, o vacío si no se encuentra
     */
    Mono<HistoryConversationItem> findByMessageMetaId(String metaId);
}
