package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.HistoryConversation;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

/**
 * Repositorio reactivo para acceder a registros de conversaciones (HistoryConversation)
 * almacenados en una base de datos MongoDB.
 */
public interface HistoryConversationRepository
        extends ReactiveMongoRepository<HistoryConversation, String> {

    /**
     * Busca una conversación según su identificador en la plataforma.
     *
     * @param platform identificador de la conversación en la plataforma
     * @return un {@link Mono} que contiene la conversación correspondiente, o vacío si no se encuentra
     */
    Mono<HistoryConversation> findByIdPlatform(String platform);
}
