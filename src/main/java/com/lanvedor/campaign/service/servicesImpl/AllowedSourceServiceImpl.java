/*
 * Maintains the allowed-source list: sources are created as ACTIVE, reads and edits go only
 * through the active lookups, and deletion marks the row DELETED instead of removing it. Every
 * result is copied into AllowedSourceDto by toDto.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.AllowedSourceDto;
import com.lanvedor.campaign.dto.CreateAllowedSourceDto;
import com.lanvedor.campaign.dto.UpdateAllowedSourceDto;
import com.lanvedor.campaign.entity.AllowedSource;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.AllowedSourceRepository;
import com.lanvedor.campaign.service.services.AllowedSourceService;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class AllowedSourceServiceImpl implements AllowedSourceService {

    private final AllowedSourceRepository repository;

    /**
     * The name is stored upper-cased, so "crm" is saved as "CRM". Status starts as ACTIVE, and
     * both timestamps are set at creation.
     */
    @Override
    public Mono<AllowedSourceDto> create(CreateAllowedSourceDto request) {
        AllowedSource source = AllowedSource.builder()
                .name(request.getName().toUpperCase())
                .description(request.getDescription())
                .status("ACTIVE")
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();
        return repository.save(source)
                .map(this::toDto)
                .doOnSuccess(s -> log.info("✅ [SOURCE-WHITELIST] Origen registrado: {}", s.getName()))
                .doOnError(e -> log.error("❌ [SOURCE-WHITELIST] Error al crear origen: {}", e.getMessage()));
    }

    @Override
    public Flux<AllowedSourceDto> findAll() {
        return repository.findAllActive().map(this::toDto);
    }

    @Override
    public Mono<AllowedSourceDto> findById(Long id) {
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Origen no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .map(this::toDto);
    }

    /**
     * Only non-null request fields overwrite the stored ones, and updatedAt is always refreshed. A
     * missing or inactive id fails with NOT_FOUND before anything is saved.
     */
    @Override
    public Mono<AllowedSourceDto> update(Long id, UpdateAllowedSourceDto request) {
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Origen no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(source -> {
                    if (request.getDescription() != null) source.setDescription(request.getDescription());
                    if (request.getStatus() != null) source.setStatus(request.getStatus());
                    source.setUpdatedAt(LocalDateTime.now());
                    return repository.save(source);
                })
                .map(this::toDto)
                .doOnSuccess(s -> log.info("🔄 [SOURCE-WHITELIST] Origen actualizado: {} → status: {}", s.getName(), s.getStatus()));
    }

    /**
     * Soft delete: status becomes DELETED. A source the active lookup does not return, including
     * one already deleted, fails with NOT_FOUND.
     */
    @Override
    public Mono<Void> delete(Long id) {
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Origen no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(source -> {
                    source.setStatus("DELETED");
                    source.setUpdatedAt(LocalDateTime.now());
                    return repository.save(source);
                })
                .doOnSuccess(s -> log.info("🗑️ [SOURCE-WHITELIST] Origen eliminado: {}", s.getName()))
                .then();
    }

    /**
     * Copies every exposed field one-to-one, with no filtering or reformatting.
     */
    private AllowedSourceDto toDto(AllowedSource source) {
        return AllowedSourceDto.builder()
                .id(source.getId())
                .name(source.getName())
                .description(source.getDescription())
                .status(source.getStatus())
                .createdAt(source.getCreatedAt())
                .updatedAt(source.getUpdatedAt())
                .build();
    }
}
