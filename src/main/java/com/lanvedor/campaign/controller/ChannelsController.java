/*
 * Gives SUPERADMIN users a reactive REST endpoint at /channels to list channels and to store one,
 * both delegated to ChannelsService.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.config.ApiResponse;
import com.lanvedor.campaign.dto.ChannelsDTO;
import com.lanvedor.campaign.service.ChannelsService;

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
@RequestMapping("/channels")
public class ChannelsController {

    private static final Logger log = LoggerFactory.getLogger(ChannelsController.class);

    private final ChannelsService channelsService;

    @GetMapping
    @PreAuthorize("hasRole('SUPERADMIN')")
    public Mono<ResponseEntity<?>> getChannels(){
        // flatMap with Mono.just behaves as a map here. An error from the service propagates to
        // GlobalExceptionHandler.
        return channelsService.findAllChannels().
                flatMap(
                        instances -> Mono.just(ResponseEntity.ok(ApiResponse.ok(instances)))
                );
    }

    @PostMapping
    @PreAuthorize("hasRole('SUPERADMIN')")
    public Mono<ResponseEntity<Void>> postChannels(@RequestBody ChannelsDTO channel){
        // The body carries no @Valid, so no bean validation runs. thenReturn waits for the save to
        // complete, discards its value and answers 200 with an empty body, even when the save
        // emits nothing.
        return channelsService.saveChannels(channel).thenReturn(ResponseEntity.ok().build());
    }

    public ChannelsController(final ChannelsService channelsService) {
        this.channelsService = channelsService;
    }
}
