package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.dto.BusinessPhoneDto;
import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.ServerStatusDto;
import com.lanvedor.campaign.dto.UpdateBusinessPhoneRequest;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.BusinessPhoneMapper;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.repository.DepartmentRepository;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de teléfonos de WhatsApp.
 * Gestiona la persistencia, actualización y consulta de números remitentes.
 */
@Service
public class BusinessPhoneServiceImpl implements BusinessPhoneService {

    private static final Logger log = LoggerFactory.getLogger(BusinessPhoneServiceImpl.class);
    private final BusinessPhoneRepository repository;
    private final BusinessPhoneMapper mapper;
    private final Environment environment;
    private final MetaSyncService metaSyncService;
    private final AuditService auditService;
    private final ChannelRepository channelRepository;
    private final DepartmentRepository departmentRepository;

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        log.info("🚀 [STARTUP] Inicializando servicios de WhatsApp...");
        // 1. Números de teléfono registrados en Meta
        metaSyncService.syncPhoneNumbers()
                // 2. Plantillas disponibles
                .then(metaSyncService.syncTemplates())
                .subscribe(
                        null,
                        error -> log.error("❌ [STARTUP] Error en sincronización inicial: {}", error.getMessage()));
    }

    /**
     * Recupera todos los teléfonos activos en formato paginado.
     */
    @Override
    public Mono<PagedResponse<BusinessPhoneListResponse>> findAll(Integer page, Integer size) {
        // A null page or one below 1 falls back to 1, and a null size or one below 1 falls back to
        // 20. This keeps offset non-negative and avoids dividing by zero.
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        // Computed as long so that a large page times size does not overflow int. Example: page 3,
        // size 20 gives offset 40, the 41st row.
        long offset = (long) (finalPage - 1) * finalSize;

        log.info("📥 [PHONE-LIST] Consultando teléfonos — page: {}, size: {}", finalPage, finalSize);

        return repository.countActive()
                .flatMap(totalCount -> {
                    log.info("📊 [PHONE-LIST] Total activos en BD: {}", totalCount);
                    return repository.findAllPaged(finalSize, offset)
                            .collectList()
                            .map(content -> {
                                List<BusinessPhoneListResponse> dtos = content.stream()
                                        .map(mapper::toListDto)
                                        .collect(Collectors.toList());

                                // Example: 45 active rows with size 20 give 3 pages. With 0 rows
                                // totalPages is 0, so hasNextPage is false even on page 1.
                                int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                                // The last row shown is capped at the total. Example: page 3, size
                                // 20, 45 rows gives rows 41 to 45. A page past the end gives a
                                // "to" smaller than "from".
                                int toIndex = (int) Math.min(offset + finalSize, totalCount);

                                log.info("✅ [PHONE-LIST] Retornando {} teléfonos (página {}/{})",
                                        dtos.size(), finalPage, totalPages);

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
                            });
                });
    }

    /**
     * Recupera todos los teléfonos activos de un departamento en formato paginado.
     * Primero resuelve el departamento por nombre; si no existe lanza CustomException.
     *
     * @param departmentName nombre del departamento (case-insensitive)
     * @param page           número de página (1-based)
     * @param size           registros por página
     * @return {@link PagedResponse} con los teléfonos del departamento
     */
    @Override
    public Mono<PagedResponse<BusinessPhoneListResponse>> findAllByDepartmentName(
            String departmentName, Integer page, Integer size) {

        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        long offset = (long) (finalPage - 1) * finalSize;

        log.info("📥 [PHONE-BY-DEPT] Consultando teléfonos para departamento: '{}' — page: {}, size: {}",
                departmentName, finalPage, finalSize);

        // An unknown department is a 404 here, while an existing department with no phones gives
        // an empty page.
        return departmentRepository.findByNameIgnoreCase(departmentName)
                .switchIfEmpty(Mono.defer(() -> {
                    log.warn("⚠️ [PHONE-BY-DEPT] Departamento '{}' no encontrado.", departmentName);
                    return Mono.error(new CustomException(
                            "Departamento no encontrado: " + departmentName, HttpStatus.NOT_FOUND));
                }))
                .flatMap(department ->
                        repository.countByDepartmentId(department.getId())
                                .flatMap(totalCount -> {
                                    log.info("📊 [PHONE-BY-DEPT] Total teléfonos en departamento '{}': {}",
                                            departmentName, totalCount);

                                    return repository.findByDepartmentIdPaged(department.getId(), finalSize, offset)
                                            .collectList()
                                            .map(content -> {
                                                List<BusinessPhoneListResponse> dtos = content.stream()
                                                        .map(mapper::toListDto)
                                                        .collect(Collectors.toList());

                                                // Same arithmetic as findAll. Example: 7 phones with
                                                // size 5 give 2 pages, and page 2 covers rows 6 to
                                                // 7.
                                                int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                                                long toIndex = Math.min(offset + finalSize, totalCount);

                                                log.info("✅ [PHONE-BY-DEPT] Retornando {} teléfonos para '{}' (página {}/{})",
                                                        dtos.size(), departmentName, finalPage, totalPages);

                                                PagedResponse.PaginationMetadata metadata =
                                                        PagedResponse.PaginationMetadata.builder()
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
                                            });
                                })
                );
    }

    /**
     * Recupera un teléfono por su ID y lo transforma a DTO.
     */
    @Override
    public Mono<BusinessPhoneDto> findByIdDto(Long id) {
        return findById(id)
                .map(mapper::toDto);
    }

    /**
     * Recupera un teléfono por su ID técnico en la base de datos.
     *
     * @param id Identificador de la fila en la tabla business_phones.
     * @return Mono con el teléfono encontrado, caché de entidad.
     */
    @Override
    @Cacheable(value = "business_phones", key = "#id", unless = "#result == null")
    public Mono<BusinessPhone> findById(Long id) {
        // A null id yields empty, not an error. Callers that need a 404 must add it themselves, as
        // findByIdentifier does.
        if (id == null) return Mono.empty();
        return repository.findById(id);
    }

    /**
     * Recupera un teléfono por su número de WhatsApp y lo cachea.
     */
    @Override
    @Cacheable(value = "business_phones", key = "#phoneNumber", unless = "#result == null")
    public Mono<BusinessPhone> findByPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return Mono.empty();
        return repository.findByPhoneNumber(phoneNumber);
    }

    /**
     * Resolves a BusinessPhone from an inbound channel code.
     *
     * @param channelCode the channel identifier
     * @return Mono with the phone, or empty
     */
    @Override
    public Mono<BusinessPhone> findByChannelCode(String channelCode) {
        // Null or blank codes resolve to nothing without querying the channel table.
        if (channelCode == null || channelCode.isBlank())
            return Mono.empty();
        return channelRepository.findOneByValue(channelCode)
                .flatMap(channel -> {
                    Long phoneId = channel.getBusinessPhoneId();
                    // A channel that is not linked to a phone ends empty instead of failing.
                    if (phoneId == null)
                        return Mono.empty();
                    return repository.findById(phoneId);
                })
                .doOnSuccess(p -> {
                    if (p != null)
                        log.info("✅ Phone {} resolved via channel code {}", p.getPhoneNumber(), channelCode);
                });
    }

    /**
     * Busca un teléfono por identificador. Intenta primero tratarlo como ID
     * numérico y, si no es un número, lo busca por número de teléfono.
     *
     * @param identifier ID numérico o número de teléfono de WhatsApp.
     * @return Error 404 si no se encuentra el teléfono.
     */
    @Override
    public Mono<BusinessPhone> findByIdentifier(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return Mono.error(new CustomException("El identificador del teléfono es obligatorio", HttpStatus.BAD_REQUEST));
        }
        log.info("📥 [PHONE-GET] Consultando teléfono por identificador: '{}'", identifier);

        Mono<BusinessPhone> lookup;
        // Any text that parses as a long is tried as a row id first; if no row has that id, it is
        // looked up by number, so a phone number written only in digits is found too.
        try {
            Long id = Long.parseLong(identifier);
            log.info("🔍 [PHONE-GET] Identificador numérico, buscando por ID: {}", id);
            lookup = findById(id).switchIfEmpty(Mono.defer(() -> findByPhoneNumber(identifier)));
        } catch (NumberFormatException e) {
            log.info("🔍 [PHONE-GET] Identificador textual, buscando por número: '{}'", identifier);
            lookup = findByPhoneNumber(identifier);
        }

        return lookup
                .doOnNext(p -> log.info("✅ [PHONE-GET] Teléfono '{}' (id: {}) encontrado.", p.getName(), p.getId()))
                .switchIfEmpty(Mono.defer(() -> {
                    log.warn("⚠️ [PHONE-GET] Teléfono no encontrado para identificador: '{}'", identifier);
                    return Mono.error(new CustomException("Teléfono no encontrado: " + identifier, HttpStatus.NOT_FOUND));
                }));
    }

    /**
     * Helper para validar que el departamento existe en la base de datos.
     */
    private Mono<Void> validateDepartment(Long departmentId) {
        // A missing departmentId is a 400, and a missing or inactive department is a 404.
        if (departmentId == null) {
            return Mono.error(new CustomException("El departamento (departmentId) es obligatorio", HttpStatus.BAD_REQUEST));
        }
        return departmentRepository.findByIdActive(departmentId)
                .switchIfEmpty(Mono.error(new CustomException("Departamento no encontrado o inactivo con ID: " + departmentId, HttpStatus.NOT_FOUND)))
                .then();
    }

    /**
     * Guarda un nuevo teléfono o actualiza uno existente, disparando sincronización con Meta.
     */
    @Override
    @CacheEvict(value = "business_phones", allEntries = true)
    public Mono<BusinessPhone> save(BusinessPhone businessPhone) {
        return validateDepartment(businessPhone.getDepartmentId())
                .then(validateUniqueness(businessPhone))
                .then(Mono.defer(() -> {
                    // Read before repository.save, because the saved entity comes back with an id
                    // and would always look existing.
                    boolean isNew = businessPhone.getId() == null;
                    
                    return repository.save(businessPhone)
                            .flatMap(saved -> {
                                if (isNew) {
                                    // Solo disparamos sync reactivo si tenemos credenciales para identificar al teléfono en Meta
                                    if (saved.getPhoneId() != null && saved.getWabaId() != null) {
                                        log.info("✅ [REGISTRATION] Teléfono '{}' guardado (id: {}). Sincronización con Meta iniciada en segundo plano.", saved.getName(), saved.getId());
                                        
                                        // Fire and forget reactivo: iniciamos la sync de forma asíncrona sin esperar su resultado
                                        metaSyncService.syncPhone(saved)
                                                .then(metaSyncService.syncTemplates(saved))
                                                .doOnSuccess(v -> log.info("✅ [REGISTRATION-SYNC] Sincronización con Meta completada para '{}'.", saved.getName()))
                                                .doOnError(e -> log.error("❌ [REGISTRATION-SYNC] Error al sincronizar con Meta para '{}': {}", saved.getName(), e.getMessage()))
                                                .subscribe(); // Ejecuta el flujo en segundo plano
                                    } else {
                                        log.warn("⚠️ [REGISTRATION] Teléfono '{}' (id: {}) registrado sin phoneId/wabaId — sincronización con Meta omitida hasta que se completen las credenciales.",
                                                saved.getName(), saved.getId());
                                    }
                                    
                                    // The audit entry is part of the returned chain, so an audit
                                    // failure fails save() even though the row is already stored.
                                    return auditService.log("SYSTEM", "CREATE_PHONE", saved.getId().toString(),
                                                    "SUCCESS", "Nuevo teléfono registrado: " + saved.getName())
                                            .thenReturn(saved);
                                }

                                return auditService.log("SYSTEM", "UPDATE_PHONE", saved.getId().toString(),
                                                "SUCCESS", "Teléfono actualizado: " + saved.getName())
                                        .thenReturn(saved);
                            })
                            .doOnError(e -> log.error("❌ [REGISTRATION-ERROR] Error al guardar teléfono: {}", e.getMessage()));
                }));
    }

    /**
     * When neither phoneId nor wabaId is set there is nothing to compare, so the check passes.
     * Each id is checked only when present. Both checks run in sequence, so a phoneId conflict is
     * reported before a wabaId conflict.
     */
    private Mono<Void> validateUniqueness(BusinessPhone phone) {
        if (phone.getPhoneId() == null && phone.getWabaId() == null) {
            return Mono.empty();
        }

        Mono<Void> phoneIdCheck = phone.getPhoneId() != null
                ? repository.findByPhoneId(phone.getPhoneId())
                        .filter(existing -> phone.getId() == null || !existing.getId().equals(phone.getId()))
                        .flatMap(existing -> {
                            log.warn("⚠️ [VALIDATION] Conflicto de Phone ID: '{}' ya registrado.", phone.getPhoneId());
                            return Mono.error(new CustomException("El Phone ID '" + phone.getPhoneId() + "' ya está registrado con el nombre: " + existing.getName(), HttpStatus.BAD_REQUEST));
                        })
                        .then()
                : Mono.empty();

        Mono<Void> wabaIdCheck = phone.getWabaId() != null
                ? repository.findByWabaId(phone.getWabaId())
                        .filter(existing -> phone.getId() == null || !existing.getId().equals(phone.getId()))
                        .flatMap(existing -> {
                            log.warn("⚠️ [VALIDATION] Conflicto de WABA ID: '{}' ya registrado.", phone.getWabaId());
                            return Mono.error(new CustomException("El WABA ID '" + phone.getWabaId() + "' ya está registrado con el nombre: " + existing.getName(), HttpStatus.BAD_REQUEST));
                        })
                        .then()
                : Mono.empty();

        // then() subscribes to wabaIdCheck only after phoneIdCheck completes empty. An error from
        // the first check skips the second.
        return phoneIdCheck.then(wabaIdCheck);
    }

    /**
     * Actualiza un número de WhatsApp existente con las nuevas configuraciones
     * proporcionadas. Solo modifica los campos presentes en la solicitud.
     * <p>
     * Si cambian las credenciales de Meta (apiToken, phoneId o wabaId) dispara
     * sincronización reactiva con Meta de forma transparente.
     * </p>
     *
     * @param id Identificador del teléfono a actualizar.
     * @param request Nuevos valores para los campos del teléfono.
     * @return Mono con el teléfono actualizado y guardado.
     */
    @Override
    @CacheEvict(value = "business_phones", allEntries = true)
    public Mono<BusinessPhone> update(Long id, UpdateBusinessPhoneRequest request) {
        if (id == null) {
            return Mono.error(new CustomException("El ID del teléfono es obligatorio", HttpStatus.BAD_REQUEST));
        }
        // A null name means "not sent" and is allowed. An empty or whitespace-only name is
        // rejected.
        if (request.getName() != null && request.getName().isBlank()) {
            return Mono.error(new CustomException("El nombre del teléfono no puede estar vacío", HttpStatus.BAD_REQUEST));
        }
        // The limit is inclusive: a description of exactly 500 characters is accepted.
        if (request.getDescription() != null && request.getDescription().length() > 500) {
            return Mono.error(new CustomException("La descripción no puede superar 500 caracteres", HttpStatus.BAD_REQUEST));
        }
        // Only active phones can be updated. Other rows are reported as not found.
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Teléfono no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(existing -> {
                    // Must be computed before updateEntity, because the mapper overwrites the
                    // fields being compared. Computed afterwards, it would always return false.
                    boolean needsMetaSync = needsMetaSync(existing, request);
                    mapper.updateEntity(request, existing);
                    // The timestamp is set after the mapper runs, so any updatedAt coming from the
                    // request is overwritten.
                    existing.setUpdatedAt(LocalDateTime.now());

                    // The check runs only when the request carries a departmentId, and it checks
                    // the value already copied into the entity by updateEntity. Updates that leave
                    // the department untouched skip the lookup.
                    Mono<Void> deptValidation = request.getDepartmentId() != null
                            ? validateDepartment(existing.getDepartmentId())
                            : Mono.empty();

                    return deptValidation
                            .then(validateUniqueness(existing))
                            .then(repository.save(existing))
                            .flatMap(saved -> {
                                if (needsMetaSync) {
                                    log.info("✅ [UPDATE-SYNC] Credenciales cambiadas para '{}'. Sincronización con Meta iniciada en segundo plano.", saved.getName());
                                    metaSyncService.syncPhone(saved)
                                            .then(metaSyncService.syncTemplates(saved))
                                            .doOnSuccess(v -> log.info("✅ [UPDATE-SYNC] Sincronización con Meta completada para '{}'.", saved.getName()))
                                            .doOnError(e -> log.error("❌ [UPDATE-SYNC] Error al sincronizar con Meta para '{}': {}", saved.getName(), e.getMessage()))
                                            .subscribe();
                                }

                                return auditService.log("SYSTEM", "UPDATE_PHONE", id.toString(),
                                                "SUCCESS", "Teléfono actualizado: " + saved.getName())
                                        .thenReturn(saved);
                            });
                })
                .doOnError(e -> log.error("❌ [UPDATE-ERROR] Error al actualizar teléfono {}: {}", id, e.getMessage()));
    }

    /**
     * A field counts as changed only when the request sends a non-null value that differs from the
     * stored one. Null means "not sent", so clearing a credential to null never triggers a sync.
     */
    private boolean needsMetaSync(BusinessPhone existing, UpdateBusinessPhoneRequest request) {
        if (request.getApiToken() != null && !request.getApiToken().equals(existing.getApiToken())) return true;
        if (request.getPhoneId() != null && !request.getPhoneId().equals(existing.getPhoneId())) return true;
        if (request.getWabaId() != null && !request.getWabaId().equals(existing.getWabaId())) return true;
        return false;
    }

    /**
     * Elimina un teléfono de WhatsApp identificado por su ID.
     * <p>
     * La eliminación siempre es lógica: el registro nunca se borra de la base
     * de datos, su campo {@code status} pasa a {@code "DELETED"}.
     * </p>
     * <p>
     * La operación es <b>idempotente</b>: si el teléfono ya fue eliminado
     * lógicamente, se retorna {@code Mono.empty()} sin lanzar ningún error.
     * Solo lanza 404 cuando el ID no existe en la base de datos.
     * </p>
     *
     * @param id ID del teléfono a eliminar.
     * @return {@code Mono<Void>} que emite error 404 si el ID no existe.
     */
    @Override
    @CacheEvict(value = "business_phones", allEntries = true)
    public Mono<Void> deleteById(Long id) {
        if (id == null) {
            return Mono.error(new CustomException("El ID del teléfono es obligatorio", HttpStatus.BAD_REQUEST));
        }

        log.info("📥 [PHONE-DELETE] Solicitud para eliminar teléfono id: {}", id);

        // Uses the plain lookup rather than the active-only one, so already-deleted rows are found
        // and handled as a no-op instead of a 404.
        return repository.findById(id)
                // 404 solo si el ID no existe en BD (incluye registros ya marcados DELETED)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Teléfono no encontrado con ID: " + id,
                        org.springframework.http.HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    // Idempotencia: si ya fue eliminado lógicamente, no hacer nada
                    if ("DELETED".equals(phone.getStatus())) {
                        log.info("ℹ️ [PHONE-DELETE] Teléfono id: {} ya estaba eliminado, operación idempotente.", id);
                        return Mono.empty();
                    }

                    phone.setStatus("DELETED");
                    phone.setUpdatedAt(LocalDateTime.now());

                    return repository.save(phone)
                            .doOnSuccess(saved -> log.info("✅ [PHONE-DELETE] Teléfono '{}' (id: {}) eliminado.",
                                    saved.getName(), id))
                            .flatMap(saved -> auditService.log("SYSTEM", "DELETE_PHONE", id.toString(),
                                    "SUCCESS", "Teléfono eliminado lógicamente: " + saved.getName()))
                            .then();
                })
                .then();
    }

    /**
     * Consulta el estado del servidor y la información de la WABA activa.
     */
    @Override
    public Mono<ServerStatusDto> getStateServer4notify(Boolean state) {
        String basePath = environment.getProperty("spring.webflux.base-path", "");
        // Only the first ACTIVE phone is reported. If there is none, the result is empty.
        return repository.findAllActive()
                .filter(p -> "ACTIVE".equalsIgnoreCase(p.getStatus()))
                .next()
                .doOnNext(phone -> log.info("✅ Estado recuperado: {} ({}) - Status: {}", 
                        phone.getName(), phone.getPhoneNumber(), phone.getStatus()))
                .map(phone -> mapper.toServerStatusDto(phone, state, basePath));
    }

    /**
     * Recupera un teléfono mediante su verify token y lo cachea.
     *
     * @param verifyToken Token de verificación.
     * @return Mono con el teléfono encontrado.
     */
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
     * Encuentra el primer teléfono que esté ACTIVE, en estado HEALTHY y fuera de descanso.
     * Usa primero la consulta directa y, si no da resultado, filtra los teléfonos activos.
     */
    @Override
    public Mono<BusinessPhone> findFirstActiveAndHealthy() {
        LocalDateTime now = LocalDateTime.now();
        
        return repository.findFirstByStatusAndHealthStatus("ACTIVE", "HEALTHY")
                .filter(p -> p.getCoolDownUntil() == null || p.getCoolDownUntil().isBefore(now))
                .switchIfEmpty(repository.findAllActive()
                        .filter(p -> "ACTIVE".equalsIgnoreCase(p.getStatus()))
                        .filter(p -> "HEALTHY".equalsIgnoreCase(p.getHealthStatus()))
                        .filter(p -> p.getCoolDownUntil() == null || p.getCoolDownUntil().isBefore(now))
                        .next());
    }

    @Override
    @CacheEvict(value = "business_phones", allEntries = true)
    public Mono<Void> setCooldown(String phoneId, int hours) {
        // An unknown phoneId completes empty without error or save. A zero or negative hours value
        // puts the cooldown in the past, so the phone is available at once.
        return repository.findByPhoneId(phoneId)
                .flatMap(phone -> {
                    LocalDateTime until = LocalDateTime.now().plusHours(hours);
                    phone.setCoolDownUntil(until);
                    log.warn("🧊 [PHONE-COOLDOWN] Teléfono {} puesto en descanso por {} horas (hasta {})",
                            phone.getPhoneNumber(), hours, until);
                    return repository.save(phone);
                })
                .then();
    }

    @Override
    @CacheEvict(value = "business_phones", allEntries = true)
    public Mono<Void> setCooldownUntilNextDay(String phoneId) {
        return repository.findByPhoneId(phoneId)
                .flatMap(phone -> {
                    // Example: called at 2024 day X 15:30, this gives the next day at 00:00. It
                    // uses server local time with no zone.
                    LocalDateTime untilMidnight = LocalDateTime.now()
                            .plusDays(1)
                            .withHour(0)
                            .withMinute(0)
                            .withSecond(0)
                            .withNano(0);
                    phone.setCoolDownUntil(untilMidnight);
                    log.warn("🧊 [PHONE-COOLDOWN-DAILY] Límite diario alcanzado para {}. Descanso hasta mañana a las 00:00 ({})",
                            phone.getPhoneNumber(), untilMidnight);
                    return repository.save(phone);
                })
                .then();
    }

    public BusinessPhoneServiceImpl(final BusinessPhoneRepository repository, final BusinessPhoneMapper mapper,
            final Environment environment, final MetaSyncService metaSyncService, final AuditService auditService,
            final ChannelRepository channelRepository, final DepartmentRepository departmentRepository) {
        this.repository = repository;
        this.mapper = mapper;
        this.environment = environment;
        this.metaSyncService = metaSyncService;
        this.auditService = auditService;
        this.channelRepository = channelRepository;
        this.departmentRepository = departmentRepository;
    }
}
