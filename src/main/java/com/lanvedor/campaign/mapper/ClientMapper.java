/*
 * Builds new Client entities from a phone plus optional identity data, and copies Client entities
 * into ClientResponseDto for API output.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.ClientResponseDto;
import com.lanvedor.campaign.entity.Client;

import org.springframework.stereotype.Component;

@Component
public class ClientMapper {

    /**
     * Missing values fall back to defaults. For example, toEntity("600111222", null, null) gives
     * identification 600111222 and full name Auto-registered. Status is always ACTIVE.
     */
    public Client toEntity(String phone, String identification, String fullName) {
        return Client.builder()
                .identification(identification != null ? identification : phone)
                .fullName(fullName != null ? fullName : "Auto-registered")
                .primaryPhone(phone)
                .status("ACTIVE")
                .build();
    }

    /**
     * Has no null check, so a null client throws NullPointerException; counters and the delivery
     * rate are copied as stored, with nothing recomputed.
     */
    public ClientResponseDto toDto(Client client) {
        ClientResponseDto dto = new ClientResponseDto();
        dto.setId(client.getId());
        dto.setBusinessPhoneId(client.getBusinessPhoneId());
        dto.setIdentification(client.getIdentification());
        dto.setFullName(client.getFullName());
        dto.setPrimaryPhone(client.getPrimaryPhone());
        dto.setIsBlocked(client.getIsBlocked());
        dto.setLastResponseAt(client.getLastResponseAt());
        dto.setResponseCount(client.getResponseCount());
        dto.setDeliverySuccessRate(client.getDeliverySuccessRate());
        dto.setStatus(client.getStatus());
        dto.setMessagesSent(client.getMessagesSent());
        dto.setMessagesFailed(client.getMessagesFailed());
        dto.setMessagesDelivered(client.getMessagesDelivered());
        dto.setMessagesRead(client.getMessagesRead());
        dto.setCreatedAt(client.getCreatedAt());
        return dto;
    }
}
