package com.lanvedor.campaign.client.meta.service.services;

import com.lanvedor.campaign.client.meta.dto.MetaAppDto;
import com.lanvedor.campaign.client.meta.dto.PhoneDataDto;
import com.lanvedor.campaign.entity.BusinessPhone;

import reactor.core.publisher.Mono;

/**
 * Servicio especializado en la gestión de recursos del WhatsApp Business Account (WABA).
 * Permite consultar números de teléfono y detalles de la aplicación.
 */
public interface MetaWabaService {

    /**
     * Recupera todos los números de teléfono asociados a un BusinessPhone configurado (WABA).
     * @param phone Entidad BusinessPhone que contiene el WABA ID y Token.
     * @return Mono con los datos de los números de teléfono encontrados (PhoneDataDto).
     */
    Mono<PhoneDataDto> getPhoneNumbers(BusinessPhone phone);

    /**
     * Recupera detalles de una aplicación de Meta utilizando su App ID y App Access Token.
     * @param appId Identificador de la App en Meta.
     * @param appAccessToken Token de acceso de aplicación.
     * @return Mono con los detalles de la App (MetaAppDto).
     */
    Mono<MetaAppDto> getAppDetails(String appId, String appAccessToken);

}
