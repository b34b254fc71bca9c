/*
 * Reactive MongoDB access to ImagenModel documents with String ids, plus a lookup by the idImagen
 * property.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.ImagenModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

public interface ImagenMessageRepository extends ReactiveMongoRepository<ImagenModel,String> {
    /**
     * Spring Data derives this query from the method name; the Mono completes empty when no
     * document matches.
     */
    Mono<ImagenModel> findByIdImagen(String messageId);
}
