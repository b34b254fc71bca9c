/*
 * Serves channel records reactively for the campaign service. Two paged listings first read a
 * total count, then read one page by limit and offset, and build pagination metadata from both
 * numbers. Lookups by id and by value are cached in the "channels" region, while create, update
 * and delete clear that whole region. Writes check that no other channel holds the same value and
 * that the linked business phone is found and CONNECTED, save the entity, then await an audit
 * entry logged as "SYSTEM" before returning. Delete only sets the status to DELETED.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.ChannelDto;
import com.lanvedor.campaign.dto.PagedResponse;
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

@Slf4j
@RequiredArgsConstructor
@Service
public class ChannelServiceImpl implements ChannelService {

  private final ChannelRepository channelRepository;
  /**
   * Used to resolve a phone number to its business phone, and to check that a phone linked to a
   * channel is found and CONNECTED.
   */
  private final BusinessPhoneRepository businessPhoneRepository;
  private final ChannelMapper mapper;
  private final AuditService auditService;

  @Override
  public Mono<PagedResponse<ChannelDto>> findAll(Integer page, Integer size, Long businessPhoneId) {
    // A null or non-positive page falls back to 1 and a null or non-positive size to 20, so the
    // offset below is never negative.
    int finalPage = (page == null || page < 1) ? 1 : page;
    int finalSize = (size == null || size < 1) ? 20 : size;
    // The cast widens before multiplying, so a large page times size cannot overflow int; page 3
    // with size 20 gives offset 40.
    long offset = (long) (finalPage - 1) * finalSize;

    log.info("📥 [CHANNEL-LIST] Consultando canales — page: {}, size: {}, businessPhoneId: {}",
        finalPage, finalSize, businessPhoneId);

    // Con businessPhoneId se filtra por ese teléfono; sin él se listan todos los activos
    Mono<Long> countMono = businessPhoneId != null
        ? channelRepository.countActiveByBusinessPhoneId(businessPhoneId)
        : channelRepository.countActive();

    // The page query is built inside flatMap, so it runs only after the count arrives, and both
    // values feed the metadata.
    return countMono.flatMap(totalCount -> {
      log.info("📊 [CHANNEL-LIST] Total activos en BD: {}", totalCount);
      Flux<Channel> channelFlux = businessPhoneId != null
          ? channelRepository.findAllPagedByBusinessPhoneId(businessPhoneId, finalSize, offset)
          : channelRepository.findAllPaged(finalSize, offset);
      return channelFlux
          .collectList()
          .map(content -> {
            // Entities are mapped one by one; an empty page yields an empty content list, not an
            // error.
            List<ChannelDto> dtos = content.stream()
                .map(mapper::toDto)
                .collect(Collectors.toList());

            // Pages are rounded up: 45 rows at size 20 give 3 pages, and 0 rows give 0 pages,
            // which makes hasNextPage false.
            int totalPages = (int) Math.ceil((double) totalCount / finalSize);
            // The last item index is capped at the total: page 3 of 45 rows has offset 40, so from
            // is 41 and to is min(60, 45) = 45.
            long toIndex = Math.min(offset + finalSize, totalCount);

            log.info("✅ [CHANNEL-LIST] Retornando {} canales (página {}/{})",
                dtos.size(), finalPage, totalPages);

            // nextPage and prevPage are null at the edges; for example, page 1 has no prevPage and
            // page 3 of 3 has no nextPage.
            return PagedResponse.<ChannelDto>builder()
                .content(dtos)
                .pagination(
                    PagedResponse.PaginationMetadata.builder()
                        .currentPage(finalPage)
                        .perPage(finalSize)
                        .totalPages(totalPages)
                        .totalCount(totalCount)
                        .from(totalCount == 0 ? 0 : offset + 1)
                        .to(toIndex)
                        .hasNextPage(finalPage < totalPages)
                        .hasPrevPage(finalPage > 1)
                        .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                        .prevPage(finalPage > 1 ? finalPage - 1 : null)
                        .build())
                .build();
          });
    });
  }

  /**
   * Uses the same paging arithmetic as findAll, but the phone is given by number and must resolve
   * first, and only the repository's campaign-channel count and page queries are used for its id.
   */
  @Override
  public Mono<PagedResponse<ChannelDto>> findByBusinessPhone(String phoneNumber, Integer page, Integer size) {
    int finalPage = (page == null || page < 1) ? 1 : page;
    int finalSize = (size == null || size < 1) ? 20 : size;
    long offset = (long) (finalPage - 1) * finalSize;

    log.info("📥 [CHANNEL-BY-PHONE] Consultando canales de campaña para teléfono: '{}' — page: {}, size: {}",
        phoneNumber, finalPage, finalSize);

    // An unknown phone number ends the chain with a NOT_FOUND CustomException before any channel
    // query runs.
    return businessPhoneRepository.findByPhoneNumber(phoneNumber)
        .switchIfEmpty(
            Mono.defer(() -> {
              log.warn("⚠️ [CHANNEL-BY-PHONE] Teléfono no encontrado: '{}'", phoneNumber);
              return Mono.error(new CustomException("Teléfono de negocio no encontrado: " + phoneNumber,
                  HttpStatus.NOT_FOUND));
            }))
        .flatMap(phone -> channelRepository.countCampaignChannelsByBusinessPhoneId(phone.getId())
            .flatMap(totalCount -> {
              log.info("📊 [CHANNEL-BY-PHONE] Total canales de campaña para '{}': {}", phoneNumber, totalCount);
              // The id of the resolved phone entity is reused for both the count and the page
              // query.
              return channelRepository.findCampaignChannelsByBusinessPhoneId(phone.getId(), finalSize, offset)
                  .collectList()
                  .map(content -> {
                    List<ChannelDto> dtos = content.stream()
                        .map(mapper::toDto)
                        .collect(Collectors.toList());

                    int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                    long toIndex = Math.min(offset + finalSize, totalCount);

                    log.info("✅ [CHANNEL-BY-PHONE] Retornando {} canales para '{}' (página {}/{})",
                        dtos.size(), phoneNumber, finalPage, totalPages);

                    return PagedResponse.<ChannelDto>builder()
                        .content(dtos)
                        .pagination(
                            PagedResponse.PaginationMetadata.builder()
                                .currentPage(finalPage)
                                .perPage(finalSize)
                                .totalPages(totalPages)
                                .totalCount(totalCount)
                                .from(totalCount == 0 ? 0 : offset + 1)
                                .to(toIndex)
                                .hasNextPage(finalPage < totalPages)
                                .hasPrevPage(finalPage > 1)
                                .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                .build())
                        .build();
                  });
            }));
  }

  /**
   * The cache shares the "channels" region with findByValue. Redis keys are strings, so the id
   * key carries an "id:" prefix to keep it apart from a value that prints alike.
   */
  @Override
  @Cacheable(value = "channels", key = "'id:' + #id", unless = "#result == null")
  public Mono<ChannelDto> findById(Long id) {
    log.info("📥 [CHANNEL-GET] Consultando canal id: {}", id);

    // An empty repository result becomes a NOT_FOUND CustomException; the success log runs before
    // mapping, so it sees the entity, and it is skipped on the error path.
    return channelRepository.findByIdActive(id)
        .switchIfEmpty(
            Mono.defer(() -> {
              log.warn("⚠️ [CHANNEL-GET] Canal id: {} no encontrado.", id);
              return Mono.error(new CustomException("Canal no encontrado con ID: " + id, HttpStatus.NOT_FOUND));
            }))
        .doOnSuccess(c -> log.info("✅ [CHANNEL-GET] Canal '{}' (id: {}) encontrado.", c.getChannel(), c.getId()))
        .map(mapper::toDto);
  }

  /**
   * Keyed by the raw value string. One channel can sit in the cache under both its id key and its
   * value key, so the write methods evict all entries rather than a single key.
   */
  @Override
  @Cacheable(value = "channels", key = "#value", unless = "#result == null")
  public Mono<ChannelDto> findByValue(String value) {
    log.info("📥 [CHANNEL-BY-VALUE] Consultando canal por valor: '{}'", value);

    return channelRepository.findOneByValue(value)
        .switchIfEmpty(
            Mono.defer(() -> {
              log.warn("⚠️ [CHANNEL-BY-VALUE] Canal con valor '{}' no encontrado.", value);
              return Mono.error(new CustomException("Canal no encontrado con valor: " + value, HttpStatus.NOT_FOUND));
            }))
        .doOnSuccess(c -> log.info("✅ [CHANNEL-BY-VALUE] Canal '{}' (id: {}) encontrado.", c.getChannel(), c.getId()))
        .map(mapper::toDto);
  }

  /**
   * A channel already holding the value turns into a CONFLICT error, which is not an empty signal,
   * so the switchIfEmpty branch runs the phone checks and the save only when no channel holds the
   * value.
   */
  @Override
  @CacheEvict(value = "channels", allEntries = true)
  public Mono<ChannelDto> create(Channel channel) {
    log.info("📥 [CHANNEL-CREATE] Solicitud para crear canal: '{}' con valor: '{}'",
        channel.getChannel(), channel.getValue());

    // Verificar que no exista otro canal con el mismo value
    return channelRepository.findOneByValue(channel.getValue())
        .flatMap(existing -> Mono.<Channel>error(
            new CustomException("Ya existe un canal con el valor: " + channel.getValue(), HttpStatus.CONFLICT)))
        .switchIfEmpty(Mono.defer(() -> {
          // businessPhoneId debe existir y estar activo
          return businessPhoneRepository.findByIdActive(channel.getBusinessPhoneId())
              .switchIfEmpty(Mono.error(new CustomException(
                  "El teléfono de negocio con ID " + channel.getBusinessPhoneId()
                  + " no existe o fue eliminado",
                  HttpStatus.BAD_REQUEST)))
              .flatMap(phone -> {
                // El teléfono debe estar CONNECTED (sincronizado con Meta)
                if (!"CONNECTED".equals(phone.getStatus())) {
                  // A phone whose status is anything but the exact string CONNECTED, including
                  // null, is rejected with BAD_REQUEST and nothing is saved.
                  return Mono.error(new CustomException(
                      "El teléfono de negocio con ID " + channel.getBusinessPhoneId()
                      + " no está CONNECTED. Solo se pueden crear canales sobre números "
                      + "sincronizados con Meta.",
                      HttpStatus.BAD_REQUEST));
                }
                // Only updatedAt is stamped here; the other fields come from the caller's entity.
                channel.setUpdatedAt(LocalDateTime.now());
                // The saved entity then flows to the audit step, which is awaited before the DTO
                // is emitted, so a failing audit call fails the create even though the save
                // already happened.
                return channelRepository.save(channel);
              });
        }))
        .flatMap(saved -> auditService
            .log("SYSTEM", "CREATE_CHANNEL", saved.getChannel(), "SUCCESS",
                "Canal creado: " + saved.getValue())
            .thenReturn(mapper.toDto(saved)))
        .doOnSuccess(saved -> log.info("✅ [CHANNEL] Canal creado: {}", saved.getChannel()))
        .doOnError(e -> log.error("❌ [CHANNEL-ERROR] Error al crear canal: {}", e.getMessage()));
  }

  @Override
  @CacheEvict(value = "channels", allEntries = true)
  public Mono<ChannelDto> update(Long id, Channel update) {
    // A null name or value passes and turns its later check off; a blank one is rejected with
    // BAD_REQUEST before any query runs.
    if (update.getChannel() != null && update.getChannel().isBlank()) {
      return Mono.error(new CustomException("El nombre del canal no puede estar vacío", HttpStatus.BAD_REQUEST));
    }
    if (update.getValue() != null && update.getValue().isBlank()) {
      return Mono.error(new CustomException("El valor del canal no puede estar vacío", HttpStatus.BAD_REQUEST));
    }

    log.info("📥 [CHANNEL-UPDATE] Solicitud para actualizar canal id: {}", id);

    // A missing channel gives NOT_FOUND before the value or phone checks are assembled.
    return channelRepository.findByIdActive(id)
        .switchIfEmpty(
            Mono.error(new CustomException("Canal no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
        .flatMap(existing -> {
          // Verificar que el nuevo value no pertenezca a otro canal
          Mono<Void> valueCheck = update.getValue() != null
              ? channelRepository.findOneByValue(update.getValue())
                  .filter(found -> !found.getId().equals(id))
                  .flatMap(duplicate -> {
                    // Only reached for a channel with another id: the filter above drops the
                    // channel itself, so saving channel 7 with the value it already holds is not a
                    // conflict.
                    log.warn("⚠️ [CHANNEL-UPDATE] Ya existe otro canal con valor '{}'.", update.getValue());
                    return Mono.error(
                        new CustomException("Ya existe otro canal con el valor: " + update.getValue(),
                            HttpStatus.CONFLICT));
                  })
                  .then()
              : Mono.empty();

          // Si se cambia businessPhoneId, validar que exista y esté CONNECTED
          Mono<Void> phoneCheck = update.getBusinessPhoneId() != null
              ? businessPhoneRepository.findByIdActive(update.getBusinessPhoneId())
                  .switchIfEmpty(Mono.error(new CustomException(
                      "El teléfono de negocio con ID " + update.getBusinessPhoneId()
                      + " no existe o fue eliminado",
                      HttpStatus.BAD_REQUEST)))
                  .flatMap(phone -> {
                    // Same CONNECTED rule as in create; a null status also fails.
                    if (!"CONNECTED".equals(phone.getStatus())) {
                      return Mono.error(new CustomException(
                          "El teléfono de negocio con ID " + update.getBusinessPhoneId()
                          + " no está CONNECTED. Solo se pueden asociar canales a números "
                          + "sincronizados con Meta.",
                          HttpStatus.BAD_REQUEST));
                    }
                    // Completing empty keeps phoneCheck a Mono<Void> that only signals success.
                    return Mono.empty();
                  })
              : Mono.empty();

          // The value check runs first, then the phone check, then the save; defer holds back
          // updateEntity so the loaded entity is changed only after both checks complete, not
          // while the chain is being assembled.
          return valueCheck
              .then(phoneCheck)
              .then(Mono.defer(() -> {
                mapper.updateEntity(update, existing);
                existing.setUpdatedAt(LocalDateTime.now());
                return channelRepository.save(existing);
              }));
        })
        .flatMap(saved -> auditService
            .log("SYSTEM", "UPDATE_CHANNEL", saved.getChannel(), "SUCCESS",
                "Canal actualizado ID: " + saved.getId())
            .thenReturn(mapper.toDto(saved)))
        .doOnSuccess(updated -> log.info("✅ [CHANNEL-UPDATE] Canal '{}' (id: {}) actualizado.",
            updated.getChannel(), id))
        .doOnError(e -> log.error("❌ [CHANNEL-ERROR] Error al actualizar canal {}: {}", id, e.getMessage()));
  }

  @Override
  @CacheEvict(value = "channels", allEntries = true)
  public Mono<Void> delete(Long id) {
    if (id == null) {
      return Mono.error(new CustomException("El ID del canal es obligatorio", HttpStatus.BAD_REQUEST));
    }

    log.info("📥 [CHANNEL-DELETE] Solicitud para eliminar canal id: {}", id);

    // Uses the plain findById rather than the active lookup, so an already deleted channel is
    // found and treated as a no-op instead of NOT_FOUND.
    return channelRepository.findById(id)
        .switchIfEmpty(
            Mono.error(new CustomException("Canal no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
        .flatMap(existing -> {
          if ("DELETED".equals(existing.getStatus())) {
            log.info("ℹ️ [CHANNEL-DELETE] Canal id: {} ya estaba eliminado, operación idempotente.", id);
            // Returning empty skips the save and the audit entry, and the trailing then still
            // completes normally.
            return Mono.empty();
          }
          // Soft delete: the row stays, and only status and updatedAt change.
          existing.setStatus("DELETED");
          existing.setUpdatedAt(LocalDateTime.now());
          // The save is followed by an audit entry whose target is the id as text, while create
          // and update record the channel name.
          return channelRepository.save(existing)
              .doOnSuccess(saved -> log.info("✅ [CHANNEL-DELETE] Canal '{}' (id: {}) eliminado.",
                  saved.getChannel(), id))
              .flatMap(saved -> auditService
                  .log("SYSTEM", "DELETE_CHANNEL", String.valueOf(id), "SUCCESS",
                      "Canal eliminado lógicamente")
                  .thenReturn(saved));
        })
        .doOnError(e -> log.error("❌ [CHANNEL-ERROR] Error al eliminar canal {}: {}", id, e.getMessage()))
        .then();
  }
}
