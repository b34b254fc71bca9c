/*
 * Supplies the business phone this instance works with, keyed by the phone id in the
 * whatsapp.phone.id property. getStateServer4notify reads that phone through the repository. When
 * no phone comes back, registerPhoneIfNotExists looks it up through the DAO, saves a default row
 * built from the injected AutoRegisterDTO if needed, and reads it back through the repository.
 * Either way, the emitted DTO carries the caller's online flag and the configured WebFlux base
 * path. findIdByPhoneId resolves the same property to the row's numeric id, trying
 * PhoneCacheService before the repository.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.cache.PhoneCacheService;
import com.lanvedor.campaign.dto.phone.AutoRegisterDTO;
import com.lanvedor.campaign.dto.phone.BusinessPhoneDTO;
import com.lanvedor.campaign.entity.TBusinessPhone;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.BusinessPhoneDAO;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.service.BusinessPhoneService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class BusinessPhoneServiceImpl implements BusinessPhoneService {

    private static final Logger log = LoggerFactory.getLogger(BusinessPhoneServiceImpl.class);
    private final BusinessPhoneRepository businessPhoneRepository;
    private final BusinessPhoneDAO businessPhoneDAO;
    private final AutoRegisterDTO props;
    private final PhoneCacheService phoneCacheService;
    private final Environment environment;

    @Override
    public Mono<BusinessPhoneDTO> getStateServer4notify(Boolean state) {
        // Both properties are read on every call; a missing property gives null, which is passed
        // to the lookup and to setBasePath unchanged.
        String phoneId = environment.getProperty("whatsapp.phone.id");
        String basePath = environment.getProperty("spring.webflux.base-path");
        // The online flag and base path are set on the emitted DTO only; this method does not save
        // them.
        return businessPhoneRepository.getStateServer4notify(phoneId)
                // Caso: se encontró el teléfono en BD
                .flatMap(phone -> {
                    // Actualiza el estado online
                    phone.setOnline(state);
                    phone.setBasePath(basePath);
                    log.info("Retrieved phone from DB: {}", phone);
                    return Mono.just(phone); // Emite el teléfono retornado
                })
                // Caso: NO se encontró el teléfono en BD -> se registra el teléfono por defecto
                .switchIfEmpty(
                        registerPhoneIfNotExists(phoneId)
                                .flatMap(phone -> {
                                    // Actualiza el estado online
                                    phone.setOnline(state);
                                    phone.setBasePath(basePath);
                                    log.info("Registered new phone: {}", phone);
                                    return Mono.just(phone);
                                })
                );
    }

    /**
     * Registra el número de teléfono por defecto si no existe en la base de datos.
     *
     * @param phoneId El ID del teléfono a verificar o registrar.
     * @return El objeto BusinessPhone registrado o existente.
     */
    private Mono<BusinessPhoneDTO> registerPhoneIfNotExists(String phoneId) {
        // The default row is built before the lookup but only saved when the lookup comes back
        // empty. Its phone id comes from props, while the lookup uses the phoneId argument.
        TBusinessPhone businessPhone = TBusinessPhone.builder()
                .phoneId(props.getPhoneNumberId())
                .phoneName(props.getPhoneName())
                .description(props.getDescription())
                .phoneNumber(props.getPhoneNumber())
                .phoneBusinessId(props.getPhoneBusinessId())
                .active(props.isActive())
                .build();

        return businessPhoneDAO.findByPhoneId(phoneId)
                .switchIfEmpty(// Si.retorna vacía entonces
                        // ...guarda el nuevo teléfono
                        businessPhoneDAO.save(businessPhone)
                                .flatMap(savedPhone -> {
                                    log.info("Registered new phone: {}", savedPhone);
                                    return Mono.just(savedPhone);
                                })
                )
                .flatMap(phone -> {
                    log.info("Found or registered phone: {}", phone);
                    // Whether the row was found or just saved, it is read again through the
                    // repository by its own phone id, so callers get the same DTO as on the
                    // found-in-database path.
                    return businessPhoneRepository.getStateServer4notify(phone.getPhoneId());
                });
    }


    /**
     * Busca, con cache, el id del registro que hace match con el phoneId en el archivo de properties.
     *
     * @return El objeto Id.
     */
    public Mono<Long> findIdByPhoneId() {
        // The property is read on each call, so the cache key follows the current environment
        // value.
        String phoneId = environment.getProperty("whatsapp.phone.id");
        // A cache hit goes straight to the last flatMap. An empty cache answer falls back to the
        // repository, and an empty repository answer becomes a CustomException with NOT_FOUND.
        return phoneCacheService.getPhoneIdByPhoneIdentifier(phoneId)
                .switchIfEmpty(
                        businessPhoneRepository.findIdByPhoneId(phoneId)
                                .flatMap(phoneIdDb -> {
                                    log.info("Phone ID from DB: {}", phoneIdDb);
                                    // The database id is returned even when caching reports false;
                                    // that case is only logged as a warning.
                                    return phoneCacheService.setPhoneId(phoneId, phoneIdDb)
                                            .flatMap(success -> {
                                                if (success)
                                                    log.info("Phone ID cached successfully: {}", phoneIdDb);
                                                else
                                                    log.warn("Failed to cache Phone ID: {}", phoneIdDb);

                                                return Mono.just(phoneIdDb);
                                            });
                                })
                                .switchIfEmpty(Mono.error(new CustomException("No phone id matches ", HttpStatus.NOT_FOUND)))
                ).flatMap(phoneCachedId -> {
                    // Runs for both sources, so this line also logs ids that came from the
                    // database.
                    log.info("Phone ID from cache: {}", phoneCachedId);
                    return Mono.just(phoneCachedId);
                });
    }

    public BusinessPhoneServiceImpl(final BusinessPhoneRepository businessPhoneRepository,
            final BusinessPhoneDAO businessPhoneDAO,
            final AutoRegisterDTO props,
            final PhoneCacheService phoneCacheService,
            final Environment environment) {
        this.businessPhoneRepository = businessPhoneRepository;
        this.businessPhoneDAO = businessPhoneDAO;
        this.props = props;
        this.phoneCacheService = phoneCacheService;
        this.environment = environment;
    }
}
