package com.lanvedor.campaign.service.services;

import java.time.LocalDate;

import reactor.core.publisher.Mono;

/**
 * Instant sends consume capacity at once. Programmed sends reserve capacity against an execution
 * date, and a cancellation or failure must release the same count for the same date.
 */
public interface PhoneCapacityService {

    Mono<Void> recalculateAllPhones();

    /**
     * Valida y consume cupo para sends instantáneos.
     */
    Mono<Void> validateAndReserveInstant(Long businessPhoneId, int count);

    /**
     * Reserva cupo en el array slots[hora] para envíos programados.
     */
    Mono<Void> addProgrammedReservation(Long businessPhoneId, int count, LocalDate executionDate);

    /**
     * Libera cupo del array slots[hora] (cancelación/fallo de programado).
     */
    Mono<Void> removeProgrammedReservation(Long businessPhoneId, int reservedCount, LocalDate executionDate);
}
