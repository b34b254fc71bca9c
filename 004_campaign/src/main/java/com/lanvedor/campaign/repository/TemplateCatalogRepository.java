package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.TemplateCatalog;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Repositorio reactivo para la entidad TemplateCatalog.
 * Proporciona métodos para buscar templates por metaId, nombre y idioma.
 * Las consultas sin filtro de estado explícito excluyen status = 'DELETED' (soft delete).
 */
@Repository
public interface TemplateCatalogRepository extends ReactiveCrudRepository<TemplateCatalog, Long> {

    /**
     * Busca templates activos que coincidan exactamente con el metaId de Meta.
     * @param metaId Identificador asignado por Meta a la plantilla.
     * @return Un Mono con el template encontrado o vacío si no existe.
     */

    @Query("SELECT * FROM t_template_catalog WHERE meta_id = :metaId AND status <> 'DELETED' LIMIT 1")
    Mono<TemplateCatalog> findByMetaId(String metaId);

    /**
     * Busca un template activo por nombre y phone ID (teléfono registrado híbrido FK).
     * @param name Nombre de la plantilla.
     * @param businessPhoneId Identificador del teléfono registrado (t_business_phone.id).
     * @return Un Mono con el template coincidente o vacío si no existe.
     */
    @Query("SELECT * FROM t_template_catalog WHERE name = :name AND business_phone_id = :businessPhoneId AND status <> 'DELETED' LIMIT 1")
    Mono<TemplateCatalog> findByNameAndBusinessPhoneId(String name, Long businessPhoneId);

    /**
     * Busca un template activo por nombre, idioma y phone ID (teléfono registrado híbrido FK).
     * @param name Nombre de la plantilla.
     * @param language Idioma de la plantilla.
     * @param businessPhoneId Identificador del teléfono registrado (t_business_phone.id).
     * @return Un Mono con el template coincidente o vacío si no existe.
     */
    @Query("SELECT * FROM t_template_catalog WHERE name = :name AND language = :language AND business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Mono<TemplateCatalog> findByNameAndLanguageAndBusinessPhoneId(String name, String language, Long businessPhoneId);

    /**
     * Busca un template activo por nombre e idioma (ignorando 'DELETED').
     * @param name Nombre de la plantilla.
     * @param language Idioma de la plantilla.
     * @return Un Mono con el template coincidente o vacío si no existe.
     */
    @Query("SELECT * FROM t_template_catalog WHERE name = :name AND language = :language AND status <> 'DELETED' LIMIT 1")
    Mono<TemplateCatalog> findByNameAndLanguage(String name, String language);

    /**
     * Busca un template activo por ID interno (ignorando 'DELETED').
     * @param id ID interno del template.
     * @return Un Mono con el template encontrado o vacío.
     */

    @Query("SELECT * FROM t_template_catalog WHERE id = :id AND status <> 'DELETED'")
    Mono<TemplateCatalog> findByIdActive(Long id);

    /**
     * Obtiene todos los templates activos paginados para un teléfono registrado específico (multi-tenant).
     */
    @Query("SELECT * FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED' ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<TemplateCatalog> findAllPagedByBusinessPhoneId(Long businessPhoneId, int limit, long offset);

    /**
     * Obtiene todos los templates paginados por teléfono registrado con filtro de estado específico.
     */
    @Query("SELECT * FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status = :status ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<TemplateCatalog> findAllPagedByBusinessPhoneIdAndStatus(Long businessPhoneId, String status, int limit, long offset);

    /**
     * Cuenta el total de templates activos para un teléfono registrado (multi-tenant).
     */
    @Query("SELECT COUNT(*) FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Mono<Long> countByBusinessPhoneId(Long businessPhoneId);

    /**
     * Cuenta el total de templates por teléfono registrado con filtro de estado específico.
     */
    @Query("SELECT COUNT(*) FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status = :status")
    Mono<Long> countByBusinessPhoneIdAndStatus(Long businessPhoneId, String status);

    /**
     * Obtiene el total de templates activos sin importar el número.
     */
    @Query("SELECT COUNT(*) FROM t_template_catalog WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    // =====================================================
    // CAMPAÑA - Métodos para filtrado de plantillas
    // =====================================================

    /**
     * Obtiene todos los templates activos de un teléfono registrado, ordenados por nombre.
     */
    @Query("SELECT * FROM t_template_catalog WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED' ORDER BY name ASC")
    Flux<TemplateCatalog> findAllActiveByBusinessPhoneId(Long businessPhoneId);

    // =====================================================
    // Sobrescrituras con anotaciones @NonNull
    // =====================================================

    @Override
    @NonNull
    <S extends TemplateCatalog> Mono<S> save(@NonNull S entity);

    @Override
    @NonNull
    Mono<Void> deleteById(@NonNull Long id);
}
