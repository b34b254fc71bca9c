/*
 * Reactive R2DBC access to t_image rows looked up by their image_id string, returning either the
 * whole entity or just its image_url column.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.TImage;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

public interface ImageRepository extends R2dbcRepository<TImage, Long> {
    @Query("SELECT image_url FROM t_image WHERE image_id = :idImagen")
    Mono<String> findImageUrlByImageId(String idImagen);

    Mono<TImage> findByImageId(String imageId);
}
