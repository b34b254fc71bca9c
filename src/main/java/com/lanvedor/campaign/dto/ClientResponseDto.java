package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * DTO de respuesta con la información de un cliente.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientResponseDto {

    /** ID interno del cliente */
    private Integer id;
    /**
     * The owning business phone is a Long, while this client's own id is an Integer.
     */
    private Long businessPhoneId;

    /** Número de identificación del cliente */
    private String identification;

    /** Nombre completo del cliente */
    private String fullName;

    /** Teléfono principal */
    private String primaryPhone;

    /** Indica si el cliente está bloqueado */
    private Boolean isBlocked;

    /** Fecha de la última respuesta del cliente */
    private LocalDateTime lastResponseAt;

    /** Número total de respuestas registradas */
    private Integer responseCount;

    /** Tasa de entrega exitosa */
    private BigDecimal deliverySuccessRate;

    /** Estado actual */
    private String status;

    /**
     * The counters are boxed, so null means no value and is dropped from the JSON by NON_NULL,
     * while zero is still written. Callers must not read a missing field as zero.
     */
    private Long messagesSent;
    private Long messagesFailed;
    private Long messagesDelivered;
    private Long messagesRead;

    /** Fecha en que fue registrado en el sistema */
    private LocalDateTime createdAt;
}
