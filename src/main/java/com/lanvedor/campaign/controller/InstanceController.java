/*
 * Exposes two reactive HTTP endpoints under /instance. One lists available instances from
 * InstanceService for callers holding the CAMPANAS_META role. The other takes a validated business
 * phone payload and passes it to RegisterPhoneService to save or update. Each wraps its service
 * result in an ApiResponse inside a 200 response.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.config.ApiResponse;
import com.lanvedor.campaign.dto.BusinessPhoneDTO;
import com.lanvedor.campaign.service.InstanceService;
import com.lanvedor.campaign.service.RegisterPhoneService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@RequiredArgsConstructor
@Slf4j
public class InstanceController {

    private final RegisterPhoneService registerPhoneService;
    private final InstanceService instanceService;

    @GetMapping("/list")
    @PreAuthorize("hasRole('CAMPANAS_META')")
    public Mono<ResponseEntity<?>> getAvaliableInstances() {
        // If the service Mono completes empty, flatMap never runs and no ResponseEntity is
        // emitted.
        return instanceService.getAvailableInstances()
                .flatMap(instances -> Mono.just(ResponseEntity.ok(ApiResponse.ok(instances))));
    }

    /**
     * Unlike /list, this endpoint has no method-level role check.
     */
    @PostMapping("/notify-registration")
    public Mono<ResponseEntity<?>> updateStatusMessage(@RequestBody @Valid BusinessPhoneDTO businessPhoneDTO) {
        // Because of @Valid, a payload that breaks the DTO constraints is rejected before this
        // call runs. The value the service returns becomes the ApiResponse message.
        return registerPhoneService.saveOrUpdateBusinessPhone(businessPhoneDTO)
                .flatMap(response -> Mono.just(ResponseEntity.ok(ApiResponse.okMessage(response))));
    }

}
