/*
 * Tracks each business phone's daily message budget as three counters on the phone record: the
 * daily limit, messages reserved for today's scheduled sends, and instant messages already sent
 * today. recalculateAllPhones rebuilds the scheduled reservation from the campaign repository and
 * starts a new day's instant count once the stored capacity date differs from today.
 * validateAndReserveInstant checks the remaining budget and adds to the instant count while
 * holding a per-phone Redisson lock. addProgrammedReservation and removeProgrammedReservation
 * adjust the scheduled reservation for same-day schedules, and every path saves the changed phone
 * back through the phone repository.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.service.services.PhoneCapacityService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de control de capacidad diaria por número.
 */
@Service
@RequiredArgsConstructor
public class PhoneCapacityServiceImpl implements PhoneCapacityService {

    private static final Logger log = LoggerFactory.getLogger(PhoneCapacityServiceImpl.class);

    private final BusinessPhoneRepository phoneRepository;
    private final CampaignRepository campaignRepository;
    /**
     * Used only to obtain the per-phone lock that wraps the instant reservation.
     */
    private final RedissonClient redissonClient;

    /**
     * Forms the first segment of the lock key, for example "campaign:lock:phone:capacity:42" when
     * the name is "campaign" and the phone id is 42.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    // ──────────────────────────────────────────────────────────────────────────────
    // RECALCULAR CAPACIDAD DE TODOS LOS NÚMEROS
    // ──────────────────────────────────────────────────────────────────────────────

    /**
     * Recalcula dailyProgrammedReserved sumando los mensajes programados para hoy.
     * También resetea dailyInstantSent si la fecha cambió.
     */
    @Override
    public Mono<Void> recalculateAllPhones() {
        // Computed once per call, so every phone in the batch is compared against the same date,
        // even if the run crosses midnight.
        LocalDate today = LocalDate.now();
        // The sum query receives midnight of today as its date argument.
        LocalDateTime todayStart = today.atStartOfDay();

        // flatMap handles phones concurrently, with no ordering between them, and then() waits for
        // every save before the returned Mono completes.
        return phoneRepository.findAllActive()
                .filter(phone -> phone.getDailyLimit() != null) // solo números sincronizados con Meta
                .flatMap(phone ->
                        campaignRepository.sumScheduledMessagesForPhoneOnDate(phone.getId(), todayStart)
                                .defaultIfEmpty(0L)
                                .flatMap(reserved -> {
                                    // Also true when the stored capacity date is null, so a phone
                                    // that has never been reset gets its instant count set to 0
                                    // and today's date.
                                    boolean isNewDay = !today.equals(phone.getDailyCapacityDate());

                                    // Overwritten on every run, not only on a new day, so the
                                    // stored value always matches the latest sum; intValue wraps
                                    // sums above Integer.MAX_VALUE.
                                    phone.setDailyProgrammedReserved(reserved.intValue());
                                    if (isNewDay) {
                                        phone.setDailyInstantSent(0);
                                        phone.setDailyCapacityDate(today);
                                    }
                                    phone.setUpdatedAt(LocalDateTime.now());

                                    // The logged availability is limit minus reserved minus sent,
                                    // for example 1000 - 300 - 200 = 500; it can be negative when
                                    // reservations exceed the limit.
                                    return phoneRepository.save(phone)
                                            .doOnSuccess(p -> log.info(
                                                    "📊 [CAPACITY] '{}': límite={}, programados={}, instantáneos enviados={}, disponible={}",
                                                    p.getName(),
                                                    p.getDailyLimit(),
                                                    p.getDailyProgrammedReserved(),
                                                    p.getDailyInstantSent(),
                                                    p.getDailyLimit()
                                                            - p.getDailyProgrammedReserved()
                                                            - safe(p.getDailyInstantSent())
                                            ));
                                })
                )
                .then();
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // VALIDAR Y RESERVAR CAPACIDAD PARA ENVÍO INSTANTÁNEO
    // ──────────────────────────────────────────────────────────────────────────────

    /**
     * Verifica que el número tenga capacidad para enviar `count` mensajes instantáneos hoy.
     *
     * Capacidad disponible = dailyLimit - dailyProgrammedReserved - dailyInstantSent
     *
     * Si hay capacidad: incrementa dailyInstantSent += count y guarda.
     * Si no hay:        lanza CustomException("PHONE_DAILY_LIMIT").
     */
    @Override
    public Mono<Void> validateAndReserveInstant(Long phoneId, int count) {
        // Taken before the lock is acquired, so the date used is the date at call time.
        LocalDate today = LocalDate.now();

        // Nothing runs yet; usingWhen subscribes to this only after the lock is held. An unknown
        // phoneId gives an empty Mono, which completes without error and without reserving
        // anything.
        Mono<Void> reserve = phoneRepository.findById(phoneId)
                .flatMap(phone -> {
                    // Si dailyLimit es null el número no ha sido sincronizado con Meta aún.
                    // Por seguridad, se BLOQUEA el envío hasta que se sincronice el número.
                    if (phone.getDailyLimit() == null) {
                        // Unsynced phones fail here with PHONE_NOT_SYNCED, whereas the
                        // scheduled-reservation methods skip them silently.
                        log.warn("⚠️ [CAPACITY] '{}' (id={}) no tiene daily_limit sincronizado. " +
                                 "Envío bloqueado.", phone.getName(), phoneId);
                        return Mono.error(new CustomException(
                                "PHONE_NOT_SYNCED",
                                String.format("El número '%s' no tiene límite diario sincronizado con Meta. " +
                                              "Sincroniza el número antes de enviar.", phone.getName()),
                                HttpStatus.UNPROCESSABLE_ENTITY,
                                Map.of("phoneId", phoneId, "phoneName", phone.getName())
                        ));
                    }

                    // Resetear instantáneos si cambió el día
                    if (!today.equals(phone.getDailyCapacityDate())) {
                        // The reset must come before the count is read, otherwise yesterday's
                        // instant sends would reduce today's budget.
                        phone.setDailyInstantSent(0);
                        phone.setDailyCapacityDate(today);
                    }

                    int reserved = safe(phone.getDailyProgrammedReserved());
                    int instantSent = safe(phone.getDailyInstantSent());
                    // Example: limit 1000, reserved 300, sent 650 gives available 50.
                    int available = phone.getDailyLimit() - reserved - instantSent;

                    // The comparison is strict, so with 50 available a request for 50 passes and
                    // one for 51 fails. A negative available value rejects every positive count.
                    if (count > available) {
                        log.warn("⚠️ [CAPACITY] '{}' sin capacidad instantánea: disponible={}, solicitado={} " +
                                 "(límite={}, reservado={}, enviado={})",
                                phone.getName(), available, count,
                                phone.getDailyLimit(), reserved, instantSent);

                        // The details map repeats the numbers from the message so callers can read
                        // them without parsing the text.
                        return Mono.error(new CustomException(
                                "PHONE_DAILY_LIMIT",
                                String.format(
                                        "Capacidad diaria insuficiente para '%s'. " +
                                        "Disponible para instantáneos: %d (límite=%d, reservado para programados=%d, ya enviados hoy=%d). " +
                                        "Solicitado: %d.",
                                        phone.getName(), available, phone.getDailyLimit(), reserved, instantSent, count),
                                HttpStatus.UNPROCESSABLE_ENTITY,
                                Map.of(
                                        "phoneName", phone.getName(),
                                        "dailyLimit", phone.getDailyLimit(),
                                        "programmedReserved", reserved,
                                        "instantSent", instantSent,
                                        "instantAvailable", available,
                                        "requested", count
                                )
                        ));
                    }

                    // Hay capacidad: actualizar contadores
                    phone.setDailyInstantSent(instantSent + count);
                    // The date reset and the new instant count are written together in this single
                    // save.
                    phone.setUpdatedAt(LocalDateTime.now());

                    return phoneRepository.save(phone)
                            .doOnSuccess(p -> log.info("✅ [CAPACITY] '{}': {} instantáneos autorizados. " +
                                    "Disponible restante: {}", p.getName(), count,
                                    p.getDailyLimit() - safe(p.getDailyProgrammedReserved())
                                            - p.getDailyInstantSent()))
                            .then();
                });

        // The read, check and save run under a per-phone lock, so two concurrent requests never
        // both see the same available count. The lease frees the lock if this node dies.
        RLock lock = redissonClient.getLock(applicationName + ":lock:phone:capacity:" + phoneId);
        // Redisson records this id as the lock owner in place of a thread id, so
        // unlockAsync(ownerId) releases the lock even if the release runs on a different thread
        // from the acquire.
        long ownerId = ThreadLocalRandom.current().nextLong();
        // The three-argument usingWhen runs the release after completion, error or cancellation,
        // so a PHONE_DAILY_LIMIT error still frees the lock.
        return Mono.usingWhen(
                Mono.fromCompletionStage(() -> lock.lockAsync(30, TimeUnit.SECONDS, ownerId)).thenReturn(lock),
                l -> reserve,
                l -> Mono.fromCompletionStage(l.unlockAsync(ownerId)));
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // MANTENER RESERVAS DE PROGRAMADOS EN SINCRONÍA
    // ──────────────────────────────────────────────────────────────────────────────

    @Override
    public Mono<Void> addProgrammedReservation(Long phoneId, int count, LocalDate scheduledDate) {
        LocalDate today = LocalDate.now();
        // Only a same-day schedule changes today's counter; a future date returns empty here, and
        // that schedule is counted when recalculateAllPhones runs on that day and sums it.
        if (!scheduledDate.equals(today)) {
            return Mono.empty(); // Solo reservar para hoy
        }
        return phoneRepository.findById(phoneId)
                .flatMap(phone -> {
                    // Unsynced phones complete empty, and so does an unknown phoneId.
                    if (phone.getDailyLimit() == null) return Mono.empty();
                    int reserved = safe(phone.getDailyProgrammedReserved());
                    // A null reservation counts as 0, so the first reservation of 20 sets the
                    // value to 20.
                    phone.setDailyProgrammedReserved(reserved + count);
                    phone.setUpdatedAt(LocalDateTime.now());
                    return phoneRepository.save(phone)
                            .doOnSuccess(p -> log.info("📌 [CAPACITY] '{}': +{} reservados para hoy. Total reservado={}",
                                    p.getName(), count, p.getDailyProgrammedReserved()))
                            .then();
                });
    }

    /**
     * Mirrors addProgrammedReservation, with the same same-day and sync checks, but subtracts from
     * the reservation.
     */
    @Override
    public Mono<Void> removeProgrammedReservation(Long phoneId, int count, LocalDate scheduledDate) {
        LocalDate today = LocalDate.now();
        if (!scheduledDate.equals(today)) {
            return Mono.empty();
        }
        return phoneRepository.findById(phoneId)
                .flatMap(phone -> {
                    if (phone.getDailyLimit() == null) return Mono.empty();
                    int reserved = safe(phone.getDailyProgrammedReserved());
                    // Clamped at zero: reserved 5 minus a count of 8 stores 0, not -3.
                    phone.setDailyProgrammedReserved(Math.max(0, reserved - count));
                    phone.setUpdatedAt(LocalDateTime.now());
                    return phoneRepository.save(phone)
                            .doOnSuccess(p -> log.info("📌 [CAPACITY] '{}': -{} reservados para hoy. Total reservado={}",
                                    p.getName(), count, p.getDailyProgrammedReserved()))
                            .then();
                });
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ──────────────────────────────────────────────────────────────────────────────

    private int safe(Integer value) {
        // Treats a missing counter as zero, so arithmetic on nullable columns cannot throw on
        // unboxing.
        return value != null ? value : 0;
    }
}
