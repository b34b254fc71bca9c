/*
 * Serves channel reads and writes as reactive pipelines over the channel and business-phone
 * repositories. Both listing methods run a count query first, then fetch one page by limit and
 * offset, and build the pagination metadata from the two results. Lookups by id or value turn a
 * missing row into a NOT_FOUND error instead of an empty Mono, and their results go into the
 * "channels" cache, which create, update and delete clear entirely. Create and update check that
 * the value is unique, require a business phone returned by findByIdActive whose status is
 * CONNECTED, save with a fresh updatedAt, and write an audit entry before returning the DTO;
 * delete only marks the channel DELETED.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.ChannelDto;
import com.lanvedor.campaign.dto.CreateChannelRequest;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.UpdateChannelRequest;
import com.lanvedor.campaign.entity.Channel;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.ChannelMapper;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.ChannelService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación de {@link ChannelService}.
 *
 * <p>Reglas de negocio adicionales sobre el CRUD básico:</p>
 * <ul>
 *   <li><b>Solo CONNECTED:</b> un canal sólo puede crearse o re-asignarse a un
 *       teléfono de WhatsApp Business sincronizado con Meta.</li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ChannelServiceImpl implements ChannelService {

    private final ChannelRepository channelRepository;
    /**
     * Used to resolve a phone number in findByBusinessPhone and to check existence and CONNECTED
     * status before a channel is created or updated.
     */
    private final BusinessPhoneRepository businessPhoneRepository;
    private final ChannelMapper mapper;
    /**
     * Every successful write is logged here under the actor "SYSTEM" with a SUCCESS outcome, after
     * the save completes.
     */
    private final AuditService auditService;

    // ──────────────────────────────────────────────────────────
    // LISTAR
    // ──────────────────────────────────────────────────────────

    @Override
    public Mono<PagedResponse<ChannelDto>> findAll(Integer page, Integer size, Long businessPhoneId) {
        // A null or non-positive page falls back to 1 and a null or non-positive size to 20; there
        // is no upper cap on size.
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        // The cast to long comes before the multiplication, so a large page times size cannot
        // overflow int; for example, page 3 with size 20 gives offset 40.
        long offset = (long) (finalPage - 1) * finalSize;

        // The count query is chosen by the same filter as the page query, so totals and content
        // describe the same set of rows.
        Mono<Long> countMono = (businessPhoneId != null)
                ? channelRepository.countActiveByBusinessPhoneId(businessPhoneId)
                : channelRepository.countActive();

        // The page query starts only after the count arrives, so the two queries run one after the
        // other, not in parallel.
        return countMono.flatMap(totalCount -> {
            Flux<Channel> channelFlux = (businessPhoneId != null)
                    ? channelRepository.findAllPagedByBusinessPhoneId(businessPhoneId, finalSize, offset)
                    : channelRepository.findAllPaged(finalSize, offset);

            return channelFlux.collectList()
                    .map(content -> {
                        List<ChannelDto> dtos = content.stream()
                                .map(mapper::toDto)
                                .collect(Collectors.toList());

                        // Rounds up, so 45 rows at size 20 give 3 pages; 0 rows give 0 pages,
                        // which makes hasNextPage false even on page 1.
                        int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                        // Clamps the last index to the total: page 3, size 20, total 45 gives from
                        // 41 and to 45; a page past the end, such as page 6, gives from 101 and to
                        // 45.
                        long toIndex = Math.min(offset + finalSize, totalCount);

                        PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                                .currentPage(finalPage).perPage(finalSize)
                                .totalPages(totalPages).totalCount(totalCount)
                                .from(totalCount == 0 ? 0L : (offset + 1))
                                .to(toIndex)
                                .hasNextPage(finalPage < totalPages)
                                .hasPrevPage(finalPage > 1)
                                .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                .build();

                        return PagedResponse.<ChannelDto>builder()
                                .content(dtos)
                                .pagination(metadata).build();
                    });
        });
    }

    /**
     * Devuelve los canales usados por las campañas que el teléfono posee.
     * Si no se indican {@code page} ni {@code size}, se devuelven todos en una sola página.
     */
    @Override
    public Mono<PagedResponse<ChannelDto>> findByBusinessPhone(String phoneNumber, Integer page, Integer size) {
        // The method fetches everything only when both arguments are null; passing just one of
        // them switches to normal paging with the default for the other.
        boolean fetchAll = (page == null && size == null);
        int finalPage = (page != null && page >= 1) ? page : 1;

        // An unknown phone number ends the call with NOT_FOUND before any channel query runs;
        // otherwise the phone's id drives both the count and the page query.
        return businessPhoneRepository.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("Teléfono de negocio no encontrado: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone ->
                        channelRepository.countCampaignChannelsByBusinessPhoneId(phone.getId())
                                .flatMap(totalCount -> {
                                    // In fetch-all mode the page size becomes the row count, with
                                    // a minimum of 1, so the limit is never zero; 7 channels give
                                    // size 7, and 0 channels give size 1.
                                    int finalSize = fetchAll
                                            ? (int) Math.max(totalCount, 1)
                                            : ((size != null && size >= 1) ? size : 20);
                                    // Fetch-all always starts at the first row, whatever page was
                                    // passed.
                                    long offset = fetchAll ? 0L : (long) (finalPage - 1) * finalSize;

                                    return channelRepository.findCampaignChannelsByBusinessPhoneId(phone.getId(), finalSize, offset)
                                            .collectList()
                                            .map(content -> {
                                                List<ChannelDto> dtos = content.stream()
                                                        .map(mapper::toDto)
                                                        .collect(Collectors.toList());

                                                // Fetch-all always reports a single page, even when
                                                // the count is 0.
                                                int totalPages = fetchAll
                                                        ? 1
                                                        : (int) Math.ceil((double) totalCount / finalSize);
                                                // With fetch-all and 7 rows this gives from 1 and to
                                                // 7; with 0 rows, from 0 and to 0.
                                                long toIndex = Math.min(offset + finalSize, totalCount);

                                                // In fetch-all mode the current page is forced to 1
                                                // and every navigation flag and neighbour page is
                                                // false or null.
                                                PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                                                        .currentPage(fetchAll ? 1 : finalPage).perPage(finalSize)
                                                        .totalPages(totalPages).totalCount(totalCount)
                                                        .from(totalCount == 0 ? 0L : (offset + 1))
                                                        .to(toIndex)
                                                        .hasNextPage(!fetchAll && finalPage < totalPages)
                                                        .hasPrevPage(!fetchAll && finalPage > 1)
                                                        .nextPage((!fetchAll && finalPage < totalPages) ? finalPage + 1 : null)
                                                        .prevPage((!fetchAll && finalPage > 1) ? finalPage - 1 : null)
                                                        .build();

                                                return PagedResponse.<ChannelDto>builder()
                                                        .content(dtos)
                                                        .pagination(metadata).build();
                                            });
                                })
                );
    }

    // ──────────────────────────────────────────────────────────
    // FIND BY ID / VALUE
    // ──────────────────────────────────────────────────────────

    @Override
    @Cacheable(value = "channels", key = "#id", unless = "#result == null")
    public Mono<ChannelDto> findById(Long id) {
        // Looks up only through findByIdActive, and a missing row becomes a NOT_FOUND error rather
        // than an empty result.
        return channelRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Canal no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
                .map(mapper::toDto);
    }

    /**
     * Shares the "channels" cache with findById, keyed by the value string instead of the id, so
     * clearing all entries on a write empties both kinds of lookup.
     */
    @Override
    @Cacheable(value = "channels", key = "#value", unless = "#result == null")
    public Mono<ChannelDto> findByValue(String value) {
        return channelRepository.findOneByValue(value)
                .switchIfEmpty(Mono.error(new CustomException("Canal no encontrado con valor: " + value, HttpStatus.NOT_FOUND)))
                .map(mapper::toDto);
    }

    // ──────────────────────────────────────────────────────────
    // CREATE
    // ──────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "channels", allEntries = true)
    public Mono<ChannelDto> create(CreateChannelRequest request) {
        // The checks run in a fixed order: an existing channel with the same value gives CONFLICT,
        // then a missing phone gives BAD_REQUEST, then a phone that is not CONNECTED gives
        // BAD_REQUEST. Mono.defer means the phone lookup is only built and run when no duplicate
        // was found.
        return channelRepository.findOneByValue(request.getValue())
                .flatMap(existing -> Mono.<Channel>error(
                        new CustomException("Ya existe un canal con el valor: " + request.getValue(), HttpStatus.CONFLICT)))
                .switchIfEmpty(Mono.defer(() -> businessPhoneRepository.findByIdActive(request.getBusinessPhoneId())
                        .switchIfEmpty(Mono.error(new CustomException(
                                "El teléfono de negocio con ID " + request.getBusinessPhoneId() + " no existe o fue eliminado",
                                HttpStatus.BAD_REQUEST)))
                        .filter(phone -> "CONNECTED".equals(phone.getStatus()))
                        .switchIfEmpty(Mono.error(new CustomException(
                                "El teléfono de negocio con ID " + request.getBusinessPhoneId()
                                        + " no está CONNECTED. Solo se pueden crear canales sobre números sincronizados con Meta.",
                                HttpStatus.BAD_REQUEST)))
                        .flatMap(phone -> {
                            // The entity comes straight from the request, and only updatedAt is
                            // stamped here.
                            Channel channel = mapper.toEntity(request);
                            channel.setUpdatedAt(LocalDateTime.now());
                            // The audit entry and the DTO mapping run after this save, so an error
                            // from the audit service becomes the error of the whole call even
                            // though the save has already completed.
                            return channelRepository.save(channel);
                        })))
                .flatMap(saved -> auditService
                        .log("SYSTEM", "CREATE_CHANNEL", saved.getChannel(), "SUCCESS", "Canal creado: " + saved.getValue())
                        .thenReturn(mapper.toDto(saved)))
                .doOnSuccess(saved -> log.info("✅ [CHANNEL] Canal creado: {}", saved.getChannel()))
                .doOnError(e -> log.error("❌ [CHANNEL-ERROR] Error al crear canal: {}", e.getMessage()));
    }

    // ──────────────────────────────────────────────────────────
    // UPDATE
    // ──────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "channels", allEntries = true)
    public Mono<ChannelDto> update(Long id, UpdateChannelRequest request) {
        // A channel missing from findByIdActive gives NOT_FOUND before any other check. The
        // duplicate check skips a match with the same id, so keeping channel 5's own value passes,
        // while a value held by channel 8 gives CONFLICT.
        return channelRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Canal no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(existing -> channelRepository.findOneByValue(request.getValue())
                        .filter(found -> !found.getId().equals(id))
                        .flatMap(duplicate -> Mono.<Channel>error(
                                new CustomException("Ya existe otro canal con el valor: " + request.getValue(), HttpStatus.CONFLICT)))
                        .switchIfEmpty(Mono.defer(() -> businessPhoneRepository.findByIdActive(request.getBusinessPhoneId())
                                .switchIfEmpty(Mono.error(new CustomException(
                                        "El teléfono de negocio con ID " + request.getBusinessPhoneId() + " no existe o fue eliminado",
                                        HttpStatus.BAD_REQUEST)))
                                .filter(phone -> "CONNECTED".equals(phone.getStatus()))
                                .switchIfEmpty(Mono.error(new CustomException(
                                        "El teléfono de negocio con ID " + request.getBusinessPhoneId()
                                                + " no está CONNECTED. Solo se pueden asociar canales a números sincronizados con Meta.",
                                        HttpStatus.BAD_REQUEST)))
                                .flatMap(phone -> {
                                    // Request fields are copied onto the loaded entity only after
                                    // all checks pass. The CONNECTED check runs even when
                                    // businessPhoneId is unchanged, so a channel whose phone is no
                                    // longer CONNECTED cannot be updated at all.
                                    mapper.updateEntity(request, existing);
                                    existing.setUpdatedAt(LocalDateTime.now());
                                    // The audit entry records the saved channel's id, and the call
                                    // returns the DTO built from the saved entity.
                                    return channelRepository.save(existing);
                                }))))
                .flatMap(saved -> auditService
                        .log("SYSTEM", "UPDATE_CHANNEL", saved.getChannel(), "SUCCESS", "Canal actualizado ID: " + saved.getId())
                        .thenReturn(mapper.toDto(saved)))
                .doOnSuccess(updated -> log.info("✅ [CHANNEL] Canal actualizado: {}", updated.getChannel()))
                .doOnError(e -> log.error("❌ [CHANNEL-ERROR] Error al actualizar canal {}: {}", id, e.getMessage()));
    }

    // ──────────────────────────────────────────────────────────
    // DELETE
    // ──────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "channels", allEntries = true)
    public Mono<Void> delete(Long id) {
        // Deletion keeps the row and only sets status to DELETED with a new updatedAt; the audit
        // target is the id as a string, and then() drops the saved entity so callers only see
        // completion or an error.
        return channelRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Canal no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(existing -> {
                    existing.setStatus("DELETED");
                    existing.setUpdatedAt(LocalDateTime.now());
                    return channelRepository.save(existing)
                            .flatMap(saved -> auditService
                                    .log("SYSTEM", "DELETE_CHANNEL", String.valueOf(id), "SUCCESS", "Canal eliminado lógicamente")
                                    .thenReturn(saved));
                })
                .doOnSuccess(v -> log.info("✅ [CHANNEL] Canal eliminado lógicamente ID: {}", id))
                .doOnError(e -> log.error("❌ [CHANNEL-ERROR] Error al eliminar canal {}: {}", id, e.getMessage()))
                .then();
    }
}
