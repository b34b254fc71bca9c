/*
 * Manages business phone records reactively: paged listing, lookups cached under
 * "business_phones", validated create and update, logical delete, and the cooldown windows used to
 * pick a sendable phone. Creation and credential changes push the phone through MetaSyncService
 * (phone sync, then template sync) before the audit entry is written. Each mutating method clears
 * the whole cache, because one phone is cached under several keys (id, number, phone id,
 * identifier, verify token). At application start the same sync runs once for all phones, in the
 * background.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.dto.BusinessPhoneDto;
import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.ServerStatusDto;
import com.lanvedor.campaign.dto.UpdateBusinessPhoneRequest;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.PhoneMapper;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.repository.DepartmentRepository;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessPhoneServiceImpl implements BusinessPhoneService {

  private final BusinessPhoneRepository repository;
  private final PhoneMapper mapper;
  private final Environment environment;
  private final MetaSyncService metaSyncService;
  private final AuditService auditService;
  private final ChannelRepository channelRepository;
  private final DepartmentRepository departmentRepository;

  /**
   * Runs once the application is ready. Template sync starts only after phone sync completes. If
   * phone sync fails, templates are skipped and the error is only logged. subscribe() makes this
   * fire-and-forget, so startup does not wait for Meta.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void onApplicationReady() {
    log.info("🚀 [STARTUP] Inicializando servicios de WhatsApp...");
    // 1. Sincronizar números activos
    // 2. Sincronizar templates
    metaSyncService.syncPhoneNumbers()
        .then(metaSyncService.syncTemplates())
        .subscribe(
            null,
            error -> log.error("❌ [STARTUP] Error en sincronización inicial: {}", error.getMessage())
        );
  }

  /**
   * Pages are 1-based. A null or non-positive page becomes 1 and size becomes 20. Example: page 3,
   * size 20, 45 active phones gives offset 40, totalPages ceil(45/20)=3, from 41, to
   * min(60,45)=45, hasNextPage false, hasPrevPage true.
   */
  @Override
  public Mono<PagedResponse<BusinessPhoneListResponse>> findAll(Integer page, Integer size) {
    int finalPage = (page != null && page >= 1) ? page : 1;
    int finalSize = (size != null && size >= 1) ? size : 20;
    // The product is computed as long so a large page number cannot overflow int before the offset
    // reaches the query.
    long offset = (long) (finalPage - 1) * finalSize;

    // The count comes first so the page metadata can be built in the same map step as the content.
    return repository.countActive()
        .flatMap(totalCount -> repository.findAllPaged(finalSize, offset)
            .collectList()
            .map(content -> {
              List<BusinessPhoneListResponse> dtos = content.stream()
                  .map(mapper::toListDto)
                  .collect(Collectors.toList());

              int totalPages = (int) Math.ceil((double) totalCount / finalSize);
              int toIndex = (int) Math.min(offset + finalSize, totalCount);

              PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                  .currentPage(finalPage)
                  .perPage(finalSize)
                  .totalPages(totalPages)
                  .totalCount(totalCount)
                  .from(totalCount == 0 ? 0 : offset + 1)
                  .to(toIndex)
                  .hasNextPage(finalPage < totalPages)
                  .hasPrevPage(finalPage > 1)
                  .build();

              return PagedResponse.<BusinessPhoneListResponse>builder()
                  .content(dtos)
                  .pagination(metadata)
                  .build();
            }));
  }

  /**
   * Same paging rules and metadata as findAll, but scoped to a department found by
   * case-insensitive name. An unknown name fails with NOT_FOUND before anything is counted.
   */
  @Override
  public Mono<PagedResponse<BusinessPhoneListResponse>> findAllByDepartmentName(String departmentName, Integer page, Integer size) {
    int finalPage = (page != null && page >= 1) ? page : 1;
    int finalSize = (size != null && size >= 1) ? size : 20;
    long offset = (long) (finalPage - 1) * finalSize;

    return departmentRepository.findByNameIgnoreCase(departmentName)
        .switchIfEmpty(Mono.error(new CustomException("Departamento no encontrado: " + departmentName, HttpStatus.NOT_FOUND)))
        .flatMap(department -> repository.countByDepartmentId(department.getId())
            .flatMap(totalCount -> repository.findByDepartmentId(department.getId())
                .skip(offset)
                .take(finalSize)
                .collectList()
                .map(content -> {
                  List<BusinessPhoneListResponse> dtos = content.stream()
                      .map(mapper::toListDto)
                      .collect(Collectors.toList());

                  int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                  long toIndex = Math.min(offset + finalSize, totalCount);

                  PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                      .currentPage(finalPage)
                      .perPage(finalSize)
                      .totalPages(totalPages)
                      .totalCount(totalCount)
                      .from(totalCount == 0 ? 0 : offset + 1)
                      .to(toIndex)
                      .hasNextPage(finalPage < totalPages)
                      .hasPrevPage(finalPage > 1)
                      .build();

                  return PagedResponse.<BusinessPhoneListResponse>builder()
                      .content(dtos)
                      .pagination(metadata)
                      .build();
                })));
  }

  @Override
  public Mono<BusinessPhoneDto> findByIdDto(Long id) {
    return findById(id).map(mapper::toDto);
  }

  /**
   * The result is cached by id. A null id returns empty without touching the repository or cache.
   */
  @Override
  @Cacheable(value = "business_phones", key = "#id", unless = "#result == null")
  public Mono<BusinessPhone> findById(Long id) {
    if (id == null)
      return Mono.empty();
    return repository.findById(id);
  }

  @Override
  @Cacheable(value = "business_phones", key = "#phoneNumber", unless = "#result == null")
  public Mono<BusinessPhone> findByPhoneNumber(String phoneNumber) {
    if (phoneNumber == null)
      return Mono.empty();
    return repository.findByPhoneNumber(phoneNumber);
  }

  /**
   * Resolves a phone through the channel table. A null or blank code gives empty. Only the first
   * matching channel is used, and its businessPhoneId selects the phone. p is null in doOnSuccess
   * when nothing matched, hence the guard.
   */
  @Override
  public Mono<BusinessPhone> findByChannelCode(String channelCode) {
    if (channelCode == null || channelCode.isBlank()) return Mono.empty();
    return channelRepository.findByValue(channelCode)
        .next() // Convert Flux to Mono (taking the first if multiple exist)
        .flatMap(channel -> repository.findById(channel.getBusinessPhoneId()))
        .doOnSuccess(p -> {
            if (p != null) log.info("✅ Phone {} resolved via channel code {}", p.getPhoneNumber(), channelCode);
        });
  }

  /**
   * Example: "42" parses, so id 42 is tried first, and the phone number "42" only if no such id
   * exists. "abc" throws NumberFormatException and goes straight to the phone-number lookup.
   */
  @Override
  @Cacheable(value = "business_phones", key = "#identifier", unless = "#result == null")
  public Mono<BusinessPhone> findByIdentifier(String identifier) {
    if (identifier == null || identifier.isBlank())
      return Mono.empty();
    // A purely numeric identifier is tried as an id first; if no row matches, it is looked up
    // by phone number.
    try {
      // Intenta parsear como ID primero
      Long id = Long.parseLong(identifier);
      // defer keeps the phone-number lookup from being assembled unless the id lookup comes back
      // empty.
      return findById(id).switchIfEmpty(Mono.defer(() -> findByPhoneNumber(identifier)));
    } catch (NumberFormatException e) {
      // Si no es un ID, intenta por número de teléfono
      return findByPhoneNumber(identifier);
    }
  }

  /**
   * Succeeds empty only when the id is non-null and the active-department lookup finds a row. It
   * fails with BAD_REQUEST for a null id and NOT_FOUND otherwise.
   */
  private Mono<Void> validateDepartment(Long departmentId) {
    if (departmentId == null) {
      return Mono.error(new CustomException("El departamento (departmentId) es obligatorio", HttpStatus.BAD_REQUEST));
    }
    return departmentRepository.findByIdActive(departmentId)
        .switchIfEmpty(Mono.error(
            new CustomException("Departamento no encontrado o inactivo con ID: " + departmentId, HttpStatus.NOT_FOUND)))
        .then();
  }

  /**
   * Order is department check, then uniqueness check, then persist. Any failure stops the chain
   * before the save.
   */
  @Override
  @CacheEvict(value = "business_phones", allEntries = true)
  public Mono<BusinessPhone> save(BusinessPhone businessPhone) {
    return validateDepartment(businessPhone.getDepartmentId())
        .then(validateUniqueness(businessPhone))
        .then(Mono.defer(() -> {
          boolean isNew = businessPhone.getId() == null;
          return repository.save(businessPhone)
              .flatMap(saved -> {
                if (isNew) {
                  log.info("✨ [REGISTRATION] Nuevo teléfono registrado. Iniciando sincronización inmediata...");
                  // 1. Sincronizar Teléfonos
                  // 2. Sincronizar Plantillas
                  // 3. Auditoría
                  return metaSyncService.syncPhone(saved)
                      .then(metaSyncService.syncTemplates(saved))
                      .then(auditService.log("SYSTEM", "CREATE_PHONE", saved.getId().toString(), "SUCCESS",
                          "Nuevo teléfono registrado: " + saved.getName()))
                      .then(repository.findById(Objects.requireNonNull(saved.getId())));
                }
                return auditService.log("SYSTEM", "UPDATE_PHONE", saved.getId().toString(), "SUCCESS",
                    "Teléfono actualizado: " + saved.getName()).thenReturn(saved);
              })
              .doOnError(
                  e -> log.error("❌ [REGISTRATION-ERROR] Error al guardar/sincronizar teléfono: {}", e.getMessage()));
        }));
  }

  /**
   * Rejects a phoneId or wabaId already held by another row. The filter ignores a match with the
   * same id, so re-saving an existing phone with unchanged ids passes. With both ids null there is
   * nothing to check. Phone id is checked before WABA id, so when both conflict only the phone id
   * error is raised.
   */
  private Mono<Void> validateUniqueness(BusinessPhone phone) {
    if (phone.getPhoneId() == null && phone.getWabaId() == null) {
      return Mono.empty();
    }

    Mono<Void> phoneIdCheck = (phone.getPhoneId() != null)
        ? repository.findByPhoneId(phone.getPhoneId())
            .filter(existing -> phone.getId() == null || !existing.getId().equals(phone.getId()))
            .flatMap(existing -> {
              log.warn("⚠️ [VALIDATION] Conflicto de Phone ID: '{}' ya registrado.", phone.getPhoneId());
              return Mono.error(new CustomException(
                  "El Phone ID '" + phone.getPhoneId() + "' ya está registrado con el nombre: " + existing.getName(),
                  HttpStatus.BAD_REQUEST));
            })
            .then()
        : Mono.empty();

    Mono<Void> wabaIdCheck = (phone.getWabaId() != null)
        ? repository.findByWabaId(phone.getWabaId())
            .filter(existing -> phone.getId() == null || !existing.getId().equals(phone.getId()))
            .flatMap(existing -> {
              log.warn("⚠️ [VALIDATION] Conflicto de WABA ID: '{}' ya registrado.", phone.getWabaId());
              return Mono.error(new CustomException(
                  "El WABA ID '" + phone.getWabaId() + "' ya está registrado con el nombre: " + existing.getName(),
                  HttpStatus.BAD_REQUEST));
            })
            .then()
        : Mono.empty();

    return phoneIdCheck.then(wabaIdCheck);
  }

  /**
   * Loads the phone (NOT_FOUND if absent), applies the request, validates, saves and audits. Meta
   * sync is repeated only when credentials changed.
   */
  @Override
  @CacheEvict(value = "business_phones", allEntries = true)
  public Mono<BusinessPhone> update(Long id, UpdateBusinessPhoneRequest request) {
    return repository.findById(id)
        .switchIfEmpty(
            Mono.error(new CustomException("Teléfono no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
        .flatMap(existing -> {
          // This must run before updateEntity mutates existing. Afterwards the stored values would
          // already equal the request, and the check would always be false.
          boolean needsMetaSync = needsMetaSync(existing, request);

          mapper.updateEntity(request, existing);
          existing.setUpdatedAt(java.time.LocalDateTime.now());

          Mono<Void> deptValidation;
          // The department is validated only when the request carries one. The check reads the
          // department id on the entity after the request has been applied.
          if (request.getDepartmentId() != null) {
            deptValidation = validateDepartment(existing.getDepartmentId());
          } else {
            deptValidation = Mono.empty();
          }

          return deptValidation
              .then(validateUniqueness(existing))
              .then(repository.save(existing))
              .flatMap(saved -> {
                Mono<Void> auditMono = auditService.log("SYSTEM", "UPDATE_PHONE", id.toString(), "SUCCESS",
                    "Teléfono actualizado: " + saved.getName());

                // With changed credentials, the result is re-read after phone sync, template sync
                // and audit, as in save.
                if (needsMetaSync) {
                  log.info("✨ [UPDATE-SYNC] Credenciales cambiadas. Sincronizando con Meta...");
                  return metaSyncService.syncPhone(saved)
                      .then(metaSyncService.syncTemplates(saved))
                      .then(auditMono)
                      .then(repository.findById(java.util.Objects.requireNonNull(saved.getId())));
                }

                return auditMono.thenReturn(saved);
              });
        })
        .doOnError(
            e -> log.error("❌ [UPDATE-ERROR] Error al actualizar teléfono {}: {}", id, e.getMessage()));
  }

  /**
   * A null request field means "not changed". Example: the same apiToken as stored, null phoneId
   * and null wabaId gives false. A different wabaId alone gives true.
   */
  private boolean needsMetaSync(BusinessPhone existing, UpdateBusinessPhoneRequest request) {
    if (request.getApiToken() != null && !request.getApiToken().equals(existing.getApiToken())) {
      return true;
    }
    if (request.getPhoneId() != null && !request.getPhoneId().equals(existing.getPhoneId())) {
      return true;
    }
    if (request.getWabaId() != null && !request.getWabaId().equals(existing.getWabaId())) {
      return true;
    }
    return false;
  }

  /**
   * Logical delete: the row is kept with status DELETED and an audit entry is written. A null id
   * fails with BAD_REQUEST. An id the active lookup does not return fails with NOT_FOUND.
   */
  @Override
  @CacheEvict(value = "business_phones", allEntries = true)
  public Mono<Void> deleteById(Long id) {
    if (id == null) {
      return Mono.error(new CustomException("El ID del teléfono es obligatorio", HttpStatus.BAD_REQUEST));
    }

    return repository.findByIdActive(id)
        .switchIfEmpty(Mono.error(new CustomException("Teléfono no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
        .flatMap(phone -> {
          phone.setStatus("DELETED");
          phone.setUpdatedAt(java.time.LocalDateTime.now());
          return repository.save(phone)
              .flatMap(saved -> auditService.log("SYSTEM", "DELETE_PHONE", id.toString(), "SUCCESS",
                  "Teléfono eliminado lógicamente: " + saved.getName()));
        })
        .doOnSuccess(v -> log.info("✅ Teléfono eliminado lógicamente ID: {}", id))
        .then();
  }

  /**
   * Picks the first row from findAllActive whose status is ACTIVE, ignoring case, and maps it with
   * the requested state and the configured WebFlux base path. With no such phone the Mono
   * completes empty.
   */
  @Override
  public Mono<ServerStatusDto> getStateServer4notify(Boolean state) {
    String basePath = environment.getProperty("spring.webflux.base-path", "");

    return repository.findAllActive()
        .filter(p -> "ACTIVE".equalsIgnoreCase(p.getStatus()))
        .next()
        .doOnNext(
            phone -> log.info("✅ Estado recuperado: {} ({}) - Status: {}",
                phone.getName(), phone.getPhoneNumber(), phone.getStatus()))
        .map(phone -> mapper.toServerStatusDto(phone, state, basePath));
  }

  @Override
  @Cacheable(value = "business_phones", key = "'verifyToken:' + #verifyToken", unless = "#result == null")
  public Mono<BusinessPhone> findByVerifyToken(String verifyToken) {
    return repository.findByVerifyToken(verifyToken);
  }

  @Override
  @Cacheable(value = "business_phones", key = "#phoneId", unless = "#result == null")
  public Mono<BusinessPhone> findByPhoneId(String phoneId) {
    return repository.findByPhoneId(phoneId);
  }

  /**
   * The same instant is used for every cooldown comparison. A phone is usable only if
   * coolDownUntil is unset or strictly before now. If the first ACTIVE/HEALTHY row is cooling
   * down, the filter empties the result. The fallback then scans all active rows with
   * case-insensitive status checks and returns the first eligible one.
   */
  @Override
  public Mono<BusinessPhone> findFirstActiveAndHealthy() {
    java.time.LocalDateTime now = java.time.LocalDateTime.now();
    return repository.findFirstByStatusAndHealthStatus("ACTIVE", "HEALTHY")
        .filter(p -> p.getCoolDownUntil() == null || p.getCoolDownUntil().isBefore(now))
        .switchIfEmpty(repository.findAllActive()
            .filter(p -> "ACTIVE".equalsIgnoreCase(p.getStatus()))
            .filter(p -> "HEALTHY".equalsIgnoreCase(p.getHealthStatus()))
            .filter(p -> p.getCoolDownUntil() == null || p.getCoolDownUntil().isBefore(now))
            .next());
  }

  /**
   * Example: hours 6 at 14:30 stores 20:30 the same day. An unknown phoneId completes empty
   * without error and saves nothing.
   */
  @Override
  @CacheEvict(value = "business_phones", allEntries = true)
  public Mono<Void> setCooldown(String phoneId, int hours) {
    return repository.findByPhoneId(phoneId)
        .flatMap(phone -> {
          java.time.LocalDateTime until = java.time.LocalDateTime.now().plusHours(hours);
          phone.setCoolDownUntil(until);
          log.warn("🧊 [PHONE-COOLDOWN] Teléfono {} puesto en descanso por {} horas (hasta {})",
              phone.getPhoneNumber(), hours, until);
          return repository.save(phone);
        })
        .then();
  }

  /**
   * Example: called at 22:15 on any day, it stores 00:00:00.000 of the following day. Time comes
   * from the local clock, and an unknown phoneId completes silently.
   */
  @Override
  @CacheEvict(value = "business_phones", allEntries = true)
  public Mono<Void> setCooldownUntilNextDay(String phoneId) {
    return repository.findByPhoneId(phoneId)
        .flatMap(phone -> {
          java.time.LocalDateTime untilMidnight = java.time.LocalDateTime.now()
              .plusDays(1)
              .withHour(0).withMinute(0).withSecond(0).withNano(0);
          
          phone.setCoolDownUntil(untilMidnight);
          log.warn("🧊 [PHONE-COOLDOWN-DAILY] Límite diario alcanzado para {}. Descanso hasta mañana a las 00:00 ({})",
              phone.getPhoneNumber(), untilMidnight);
          return repository.save(phone);
        })
        .then();
  }
}
