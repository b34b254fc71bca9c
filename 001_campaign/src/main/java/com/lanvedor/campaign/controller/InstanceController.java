/*
 * Exposes two reactive endpoints under /instance: a role-restricted listing delegated to
 * InstanceService, and a registration callback that hands a validated BusinessPhoneDTO to
 * RegisterPhoneService. Both wrap the service result in ApiResponse with HTTP 200.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.config.ApiResponse;
import com.lanvedor.campaign.dto.BusinessPhoneDTO;
import com.lanvedor.campaign.service.InstanceService;
import com.lanvedor.campaign.service.RegisterPhoneService;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/instance")
public class InstanceController {

    private static final Logger log = LoggerFactory.getLogger(InstanceController.class);

    private final RegisterPhoneService registerPhoneService;
    private final InstanceService instanceService;

    /**
     * hasRole('SUPERADMIN') requires the authority ROLE_SUPERADMIN among those built from the JWT.
     * A refusal surfaces as AccessDeniedException, which GlobalExceptionHandler answers with 403.
     */
    @GetMapping("/list")
    @PreAuthorize("hasRole('SUPERADMIN')")
    public Mono<ResponseEntity<?>> getAvaliableInstances(){
        return instanceService.getAvailableInstances().
                flatMap(
                        instances -> Mono.just(ResponseEntity.ok(ApiResponse.ok(instances)))
                );
    }

    @PostMapping("/notify-registration")
    public Mono<ResponseEntity<?>> updateStatusMessage(@RequestBody @Valid BusinessPhoneDTO businessPhoneDTO){
        // The service's result is wrapped with ApiResponse.okMessage rather than ApiResponse.ok,
        // unlike the listing endpoint.
        return registerPhoneService.saveOrUpdateBusinessPhone(businessPhoneDTO).flatMap(
                response -> Mono.just(ResponseEntity.ok(ApiResponse.okMessage(response)))
        );
    }

    public InstanceController(final RegisterPhoneService registerPhoneService,
                              final InstanceService instanceService) {
        this.registerPhoneService = registerPhoneService;
        this.instanceService = instanceService;
    }
}
