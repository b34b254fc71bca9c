package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.entity.Client;

import org.springframework.stereotype.Component;

/**
 * Construye entidades {@link Client} a partir de teléfono, identificación y nombre.
 */
@Component
public class ClientMapper {

    /**
     * Crea un nuevo Client activo; si faltan, usa el teléfono como identificación
     * y "Auto-registered" como nombre.
     */
    public Client toEntity(String phone, String identification, String fullName) {
        // Fallbacks apply only to null, so an empty string is kept as given. If phone is also
        // null, identification ends up null.
        return Client.builder()
                .identification(identification != null ? identification : phone)
                .fullName(fullName != null ? fullName : "Auto-registered")
                .primaryPhone(phone)
                .status("ACTIVE")
                .build();
    }
}
