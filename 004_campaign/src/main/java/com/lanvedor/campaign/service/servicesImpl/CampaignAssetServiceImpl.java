package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.entity.CampaignAsset;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.CampaignAssetRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.CampaignAssetService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class CampaignAssetServiceImpl implements CampaignAssetService {

    private static final Logger log = LoggerFactory.getLogger(CampaignAssetServiceImpl.class);

    @Override
    public Mono<PagedResponse<CampaignAsset>> findByTemplateCatalogId(Long templateCatalogId, Integer page,
            Integer size) {
        // A missing, zero or negative page falls back to page 1, and a missing or non-positive
        // size falls back to 20. Page numbers are one-based.
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        // The offset is computed in long so that large page numbers do not overflow int. For
        // example, page 3 with size 20 gives offset 40.
        long offset = (long) (finalPage - 1) * finalSize;

        // The count and the page query run independently, so the total may not match the content
        // if rows change between the two queries.
        return Mono.zip(
                repository.countByTemplateCatalogId(templateCatalogId),
                repository.findByTemplateCatalogIdPaged(templateCatalogId, finalSize, offset).collectList()).map(tuple -> {

                    long total = tuple.getT1();
                    List<CampaignAsset> content = tuple.getT2();

                    // The count is rounded up, so 41 rows at size 20 gives 3 pages. A total of 0
                    // gives 0 pages, which makes hasNextPage false even on page 1.
                    int totalPages = (int) Math.ceil((double) total / finalSize);

                    return PagedResponse.<CampaignAsset>builder()
                            .content(content)
                            .pagination(PagedResponse.PaginationMetadata.builder()
                                    .currentPage(finalPage)
                                    .perPage(finalSize)
                                    .totalPages(totalPages)
                                    .totalCount(total)
                                    .hasNextPage(finalPage < totalPages)
                                    .hasPrevPage(finalPage > 1)
                                    .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                    .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                    .build())
                            .build();
                });
    }

    private final CampaignAssetRepository repository;
    private final TemplateCatalogRepository templateCatalogRepository;

    public CampaignAssetServiceImpl(final CampaignAssetRepository repository,
            final TemplateCatalogRepository templateCatalogRepository) {
        this.repository = repository;
        this.templateCatalogRepository = templateCatalogRepository;
    }

    @Override
    public Flux<CampaignAsset> findAllByTemplateCatalogId(Long templateCatalogId) {
        return repository.findByTemplateCatalogId(templateCatalogId);
    }

    @Override
    public Mono<CampaignAsset> findOneByTemplateCatalogId(Long templateCatalogId) {
        return repository.findOneByTemplateCatalogId(templateCatalogId);
    }

    @Override
    public Mono<CampaignAsset> findByMetaId(String metaId) {
        // The lookup resolves through the template's meta id. It is empty if no template matches
        // or the template has no asset.
        return templateCatalogRepository.findByMetaId(metaId)
                .flatMap(template -> repository.findOneByTemplateCatalogId(template.getId()));
    }

    @Override
    public Mono<CampaignAsset> findByTemplateName(String templateName) {
        return repository.findByTemplateName(templateName);
    }

    /**
     * Valida que el templateCatalogId exista y esté activo.
     *
     * @param templateCatalogId ID de la plantilla a validar
     * @return Mono que se completa si la validación es exitosa, o que falla con
     *         CustomException (400 si es null, 404 si no existe o está inactiva)
     */
    private Mono<Void> validateTemplateCatalog(Long templateCatalogId) {
        if (templateCatalogId == null) {
            return Mono.error(
                    new CustomException("El templateCatalogId es obligatorio", HttpStatus.BAD_REQUEST));
        }
        return templateCatalogRepository.findByIdActive(templateCatalogId)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada o inactiva con ID: " + templateCatalogId,
                        HttpStatus.NOT_FOUND)))
                .then();
    }

    /**
     * Asocia el asset al templateCatalogId especificado y lo guarda.
     *
     * @param templateCatalogId ID principal al cual asociar el asset
     * @param asset             Entidad del asset a guardar
     * @return Mono con el asset guardado
     */
    @Override
    public Mono<CampaignAsset> save(Long templateCatalogId, CampaignAsset asset) {
        // This overwrites any templateCatalogId already set on the asset. A null id here then
        // fails validation in save(asset).
        asset.setTemplateCatalogId(templateCatalogId);
        return save(asset);
    }

    /**
     * Guarda o actualiza el asset.
     *
     * Si el asset tiene un `templateName`, primero busca si ya existe un asset con
     * ese `template_name` para el mismo `templateCatalogId` (otros números pueden
     * tener una plantilla con el mismo nombre):
     * - Si existe: actualiza sus datos (file_url, file_name, file_type).
     * - Si no existe: crea el asset nuevo.
     *
     * Si el asset NO tiene `templateName`, lo trata como un INSERT normal.
     */
    @Override
    public Mono<CampaignAsset> save(CampaignAsset asset) {
        // Validation runs before any lookup or write. A null or inactive template catalog id fails
        // with 400 or 404, and nothing is saved.
        return validateTemplateCatalog(asset.getTemplateCatalogId())
                .then(Mono.defer(() -> {
                    if (asset.getTemplateName() != null) {
                        return repository.findByTemplateNameAndTemplateCatalogId(asset.getTemplateName(), asset.getTemplateCatalogId())
                                .flatMap(existing -> {
                                    // --- UPDATE: el template_name ya existe, actualizar datos ---
                                    if (asset.getFileName() != null) {
                                        existing.setFileName(asset.getFileName());
                                    }
                                    if (asset.getFileUrl() != null) {
                                        existing.setFileUrl(asset.getFileUrl());
                                    }
                                    if (asset.getFileType() != null) {
                                        existing.setFileType(asset.getFileType());
                                    }
                                    // This check always passes, because validation already
                                    // rejected a null id. The existing row therefore always moves
                                    // to the caller's template catalog id.
                                    if (asset.getTemplateCatalogId() != null) {
                                        existing.setTemplateCatalogId(asset.getTemplateCatalogId());
                                    }
                                    return repository.save(existing);
                                })
                                // --- INSERT: no existe, crear uno nuevo ---
                                .switchIfEmpty(repository.save(asset));
                    } else {
                        // --- INSERT: sin template_name, insertar normalmente ---
                        return repository.save(asset);
                    }
                }));
    }

    @Override
    public Mono<Void> delete(Long id) {
        // Only active assets are matched. For an unknown or already deleted id the chain completes
        // empty, and the success log still fires.
        return repository.findByIdActive(id)
                .flatMap(asset -> {
                    // This is a soft delete: the row stays and only its status changes.
                    asset.setStatus("DELETED");
                    return repository.save(asset);
                })
                .doOnSuccess(v -> log.info("✅ Asset eliminado lógicamente ID: {}", id))
                .then();
    }
}
