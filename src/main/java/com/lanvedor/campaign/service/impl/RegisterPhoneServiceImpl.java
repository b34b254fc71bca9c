/*
 * Finds or saves business phones through BusinessPhoneDAO, using phoneId as the match key. The
 * save looks up the phone id first, builds a new entity when nothing matches, then overwrites the
 * fields from the DTO and saves. Any failure reaches the caller as a CustomException with status
 * 500.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.dto.BusinessPhoneDTO;
import com.lanvedor.campaign.entity.TBusinessPhone;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mappers.PhoneBusinessMapper;
import com.lanvedor.campaign.repository.BusinessPhoneDAO;
import com.lanvedor.campaign.service.RegisterPhoneService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class RegisterPhoneServiceImpl implements RegisterPhoneService {

    private final BusinessPhoneDAO businessPhoneDAO;

    public RegisterPhoneServiceImpl(final BusinessPhoneDAO businessPhoneDAO) {
        this.businessPhoneDAO = businessPhoneDAO;
    }


    @Override
    public Mono<TBusinessPhone> findBusinessPhonebyPhoneIdentifier(String phoneIdentifier) {
        log.info("Finding business phone by phone identifier: {}", phoneIdentifier);
        return businessPhoneDAO.findByPhoneId(phoneIdentifier);
    }

    /**
     * The String result is a fixed message; the saved entity itself is not returned.
     */
    @Override
    public Mono<String> saveOrUpdateBusinessPhone(BusinessPhoneDTO businessPhone) {
        log.info("Saving or updating business phone: {}", businessPhone);

        // The lookup result feeds the save; a new entity also passes through
        // mapToBusinessPhoneForUpdate, which copies the same fields again and refreshes updatedAt.
        return findBusinessPhonebyPhoneIdentifier(businessPhone.getPhoneId())
                .switchIfEmpty(
                        Mono.deferContextual(ctx -> {
                            // Deferring the mapping means this log line and the new entity are
                            // produced only when the lookup finishes empty; the context itself is
                            // not read.
                            log.info("No existing business phone found, creating a new one.");
                            return Mono.just(PhoneBusinessMapper.mapToBusinessPhone(businessPhone));
                        })
                )
                .flatMap(existingPhone -> businessPhoneDAO
                        .save(PhoneBusinessMapper.mapToBusinessPhoneForUpdate(existingPhone, businessPhone))
                        .flatMap(saved -> Mono.just("Business phone saved or updated successfully"))  // Convertir el resultado a String
                )
                .onErrorResume(err -> Mono.error(new CustomException(err.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR))
                );
    }
}
