/*
 * Serves campaign assets that belong to template catalog entries. Reads go straight to the asset
 * repository, with paging and a lookup through the catalog's meta id. Writes first check that the
 * catalog entry exists and is active. Saving stamps the asset with a source read from the Reactor
 * subscriber context, then either merges into an existing asset with the same template name and
 * catalog entry or inserts a new row. Deletion keeps the row and only changes the status of an
 * active asset.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.entity.CampaignAsset;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.CampaignAssetRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.CampaignAssetService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class CampaignAssetServiceImpl implements CampaignAssetService {

    private final CampaignAssetRepository repository;
    /**
     * Used both to resolve meta ids to catalog entries and to check that a catalog entry is active
     * before any save.
     */
    private final TemplateCatalogRepository templateCatalogRepository;

    @Override
    public Mono<PagedResponse<CampaignAsset>> findByTemplateCatalogId(Long templateCatalogId, Integer page, Integer size) {
        // Page numbers are 1-based: a null, zero or negative page falls back to 1, and a missing
        // or non-positive size falls back to 20.
        int finalPage = (page == null || page < 1) ? 1 : page;
        int finalSize = (size == null || size < 1) ? 20 : size;
        // The cast to long before multiplying keeps a large page times size from overflowing int;
        // for example page 3 with size 20 gives offset 40.
        long offset = (long) (finalPage - 1) * finalSize;

        // The count and the page query run together, and zip emits once both finish; an error from
        // either fails the whole response.
        return Mono.zip(
                repository.countByTemplateCatalogId(templateCatalogId),
                repository.findByTemplateCatalogIdPaged(templateCatalogId, finalSize, offset).collectList()
        ).map(tuple -> {
            long total = tuple.getT1();
            List<CampaignAsset> content = tuple.getT2();
            // Ceiling division: 45 rows at size 20 give 3 pages. Zero rows give 0 pages, so
            // hasNextPage is false even on page 1.
            int totalPages = (int) Math.ceil((double) total / finalSize);

            // nextPage and prevPage are null at the edges rather than out-of-range numbers. A page
            // past the end still reports prevPage as page minus 1.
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
        // Empty when no catalog entry has that meta id; otherwise yields the asset that
        // findOneByTemplateCatalogId returns for that entry's id.
        return templateCatalogRepository.findByMetaId(metaId)
                .flatMap(template -> repository.findOneByTemplateCatalogId(template.getId()));
    }

    @Override
    public Mono<CampaignAsset> findByTemplateName(String templateName) {
        return repository.findByTemplateName(templateName);
    }

    /**
     * Completes empty when the id names an entry that findByIdActive returns. It errors with 400
     * for a null id and with 404 when nothing is found. then() drops the entry because callers
     * only need the pass or fail signal.
     */
    private Mono<Void> validateTemplateCatalog(Long templateCatalogId) {
        if (templateCatalogId == null) {
            return Mono.error(new CustomException("El templateCatalogId es obligatorio", HttpStatus.BAD_REQUEST));
        }
        return templateCatalogRepository.findByIdActive(templateCatalogId)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada o inactiva con ID: " + templateCatalogId,
                        HttpStatus.NOT_FOUND)))
                .then();
    }

    @Override
    public Mono<CampaignAsset> save(Long templateCatalogId, CampaignAsset asset) {
        // The asset is changed in place, and the id passed here replaces whatever catalog id the
        // asset already carried.
        asset.setTemplateCatalogId(templateCatalogId);
        return save(asset);
    }

    @Override
    public Mono<CampaignAsset> save(CampaignAsset asset) {
        // deferContextual reads the subscriber context at subscription time; with no X-SOURCE key
        // the source is SYSTEM.
        return Mono.deferContextual(ctx -> {
            String source = ctx.getOrDefault("X-SOURCE", "SYSTEM");
            asset.setSource(source);
            // Validation runs before any lookup or write. The inner defer keeps the repository
            // queries from being built until validation has completed without error.
            return validateTemplateCatalog(asset.getTemplateCatalogId())
                    .then(Mono.defer(() -> {
                        // Si viene un templateName, buscar si ya existe un registro con él para esa plantilla del catálogo
                        if (asset.getTemplateName() != null) {
                            // Upsert keyed on templateName and catalog entry, since phones can share
                            // a template name: only the non-null fields of the incoming asset
                            // overwrite the existing row. The existing row's source is kept.
                            return repository.findByTemplateNameAndTemplateCatalogId(asset.getTemplateName(), asset.getTemplateCatalogId())
                                    .flatMap(existing -> {
                                        // Actualizar el registro existente
                                        if (asset.getFileName() != null) existing.setFileName(asset.getFileName());
                                        if (asset.getFileUrl() != null) existing.setFileUrl(asset.getFileUrl());
                                        if (asset.getFileType() != null) existing.setFileType(asset.getFileType());
                                        // Always true at this point because validation already
                                        // rejected a null catalog id, so this rewrites the same id
                                        // the lookup matched on.
                                        if (asset.getTemplateCatalogId() != null) existing.setTemplateCatalogId(asset.getTemplateCatalogId());
                                        return repository.save(existing);
                                    })
                                    .switchIfEmpty(repository.save(asset)); // Si no existe, crear nuevo
                        }
                        // Si no hay templateName, comportamiento normal
                        return repository.save(asset);
                    }));
        });
    }

    @Override
    public Mono<Void> delete(Long id) {
        // When findByIdActive finds nothing, the result is a 404 error. Otherwise the row is kept
        // and saved again with status DELETED.
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Asset no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(asset -> {
                    asset.setStatus("DELETED");
                    return repository.save(asset);
                })
                .then();
    }
}
