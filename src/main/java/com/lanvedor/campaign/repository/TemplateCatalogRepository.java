/*
 * Reads template catalog rows by meta id, name, language, idempotency key or business phone. Most
 * queries leave out status DELETED, and status-specific variants match a status exactly. Each
 * paged finder has a count with the same WHERE clause, so totals line up with pages. The filtered
 * pair applies optional criteria, where a null parameter turns its filter off. save and deleteById
 * are redeclared only to add non-null annotations.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.TemplateCatalog;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface TemplateCatalogRepository extends ReactiveCrudRepository<TemplateCatalog, Long> {

    @Query("SELECT * FROM t_template_catalog WHERE meta_id = :metaId AND status <> 'DELETED' LIMIT 1")
    Mono<TemplateCatalog> findByMetaId(String metaId);

    /**
     * LIMIT 1 keeps a single row when a name exists in several languages for the same business
     * phone, with no order deciding which one.
     */
    @Query("SELECT * FROM t_template_catalog WHERE name = :name AND business_phone_id = :businessPhoneId AND status <> 'DELETED' LIMIT 1")
    Mono<TemplateCatalog> findByNameAndBusinessPhoneId(String name, Long businessPhoneId);

    /**
     * Matches name, language and business phone together, and skips deleted rows.
     */
    @Query("SELECT * FROM t_template_catalog WHERE name = :name AND language = :language AND business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Mono<TemplateCatalog> findByNameAndLanguageAndBusinessPhoneId(String name, String language, Long businessPhoneId);

    @Query("SELECT * FROM t_template_catalog WHERE name = :name AND language = :language AND status <> 'DELETED' LIMIT 1")
    Mono<TemplateCatalog> findByNameAndLanguage(String name, String language);

    @Query("SELECT * FROM t_template_catalog WHERE id = :id AND status <> 'DELETED'")
    Mono<TemplateCatalog> findByIdActive(Long id);

    /**
     * Finds a non-deleted template stored under the given idempotency key. LIMIT 1 keeps at most
     * one row.
     */
    @Query("SELECT * FROM t_template_catalog WHERE idempotency_key = :idempotencyKey AND status <> 'DELETED' LIMIT 1")
    Mono<TemplateCatalog> findByIdempotencyKey(String idempotencyKey);

    @Query("SELECT * FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED' ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<TemplateCatalog> findAllPagedByBusinessPhoneId(Long businessPhoneId, int limit, long offset);

    @Query("SELECT * FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status = :status ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<TemplateCatalog> findAllPagedByBusinessPhoneIdAndStatus(Long businessPhoneId, String status, int limit, long offset);

    @Query("SELECT COUNT(*) FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Mono<Long> countByBusinessPhoneId(Long businessPhoneId);

    @Query("SELECT COUNT(*) FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status = :status")
    Mono<Long> countByBusinessPhoneIdAndStatus(Long businessPhoneId, String status);

    /**
     * Counts non-deleted templates across all business phones.
     */
    @Query("SELECT COUNT(*) FROM t_template_catalog WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    /**
     * AND binds tighter than OR, so a null status keeps every non-deleted row, and a given status
     * matches exactly, including DELETED. nameLike goes to LIKE unchanged against LOWER(name), so
     * the caller must pass a lowercase pattern with its own wildcards. For example, "%promo%"
     * matches "Promo_Verano". Category and header type compare case-insensitively, and each null
     * parameter turns its filter off.
     */
    @Query("""
            SELECT * FROM t_template_catalog
            WHERE business_phone_id = :businessPhoneId
              AND (:status IS NULL AND status <> 'DELETED' OR :status IS NOT NULL AND status = :status)
              AND (:nameLike IS NULL OR LOWER(name) LIKE :nameLike)
              AND (:category IS NULL OR LOWER(category) = LOWER(:category))
              AND (:headerType IS NULL OR LOWER(header_type) = LOWER(:headerType))
            ORDER BY name ASC
            LIMIT :limit OFFSET :offset
            """)
    Flux<TemplateCatalog> findAllFilteredPaged(
            Long businessPhoneId, String nameLike, String category, String headerType, String status,
            int limit, long offset);

    /**
     * Repeats the WHERE clause of findAllFilteredPaged without ORDER BY or paging, so the total
     * matches the filtered pages.
     */
    @Query("""
            SELECT COUNT(*) FROM t_template_catalog
            WHERE business_phone_id = :businessPhoneId
              AND (:status IS NULL AND status <> 'DELETED' OR :status IS NOT NULL AND status = :status)
              AND (:nameLike IS NULL OR LOWER(name) LIKE :nameLike)
              AND (:category IS NULL OR LOWER(category) = LOWER(:category))
              AND (:headerType IS NULL OR LOWER(header_type) = LOWER(:headerType))
            """)
    Mono<Long> countFiltered(
            Long businessPhoneId, String nameLike, String category, String headerType, String status);

    @Override
    @NonNull <S extends TemplateCatalog> Mono<S> save(@NonNull S template);

    @Override
    @NonNull Mono<Void> deleteById(@NonNull Long id);
}
