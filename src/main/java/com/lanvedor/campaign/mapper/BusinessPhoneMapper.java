/*
 * Converts BusinessPhone entities to and from the DTO, request and response types used by the API,
 * and keeps no state of its own. Most inbound methods build new entities. updateEntity instead
 * patches an entity the caller already holds, in place. Outbound methods differ in which fields
 * they expose: toDto copies the token fields, while the list and full response projections leave
 * them out. Methods that start with a null check return null for null input; the others read the
 * argument directly and throw NullPointerException when it is null.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.BusinessPhoneDto;
import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.BusinessPhoneResponse;
import com.lanvedor.campaign.dto.CreateBusinessPhoneRequest;
import com.lanvedor.campaign.dto.ServerStatusDto;
import com.lanvedor.campaign.dto.UpdateBusinessPhoneRequest;
import com.lanvedor.campaign.entity.BusinessPhone;

import org.springframework.stereotype.Component;

/**
 * Mapper para BusinessPhone entre entities y DTOs
 */
@Component
public class BusinessPhoneMapper {

    /**
     * Convierte BusinessPhone entity a ServerStatusDto
     */
    public ServerStatusDto toServerStatusDto(BusinessPhone phone, Boolean online, String basePath) {
        // The online flag and basePath come from the caller, not from the entity, so this method
        // checks nothing itself; online is a Boolean and may arrive as null.
        ServerStatusDto dto = new ServerStatusDto();
        dto.setId(phone.getId());
        dto.setName(phone.getName());
        dto.setPhoneNumber(phone.getPhoneNumber());
        dto.setPhoneId(phone.getPhoneId());
        dto.setVerifiedName(phone.getVerifiedName());
        dto.setWabaId(phone.getWabaId());
        dto.setStatus(phone.getStatus());
        dto.setOnline(online);
        dto.setBasePath(basePath);
        return dto;
    }

    /**
     * Convierte BusinessPhoneDto a BusinessPhone entity
     */
    public BusinessPhone toEntity(BusinessPhoneDto dto) {
        // Starts from a new entity, so fields not copied here, such as createdAt, departmentId and
        // appSecret, keep whatever a new BusinessPhone holds.
        BusinessPhone entity = new BusinessPhone();
        entity.setId(dto.getId());
        entity.setName(dto.getName());
        entity.setPhoneNumber(dto.getPhoneNumber());
        entity.setVerifiedName(dto.getVerifiedName());
        entity.setDisplayPhoneNumber(dto.getDisplayPhoneNumber());
        entity.setWabaId(dto.getWabaId());
        entity.setPhoneId(dto.getPhoneId());
        entity.setDescription(dto.getDescription());
        // Status is set only when the DTO carries one, so a DTO without status leaves the new
        // entity's initial status in place instead of writing null over it.
        if (dto.getStatus() != null) {
            entity.setStatus(dto.getStatus());
        }
        entity.setApiToken(dto.getApiToken());
        entity.setVerifyToken(dto.getVerifyToken());
        entity.setAppId(dto.getAppId());
        return entity;
    }

    /**
     * Convierte BusinessPhone entity a BusinessPhoneDto
     */
    public BusinessPhoneDto toDto(BusinessPhone entity) {
        // Unlike toListDto and toResponse, this copy includes apiToken, verifyToken and appId, as
        // well as createdAt.
        BusinessPhoneDto dto = new BusinessPhoneDto();
        dto.setId(entity.getId());
        dto.setName(entity.getName());
        dto.setPhoneNumber(entity.getPhoneNumber());
        dto.setVerifiedName(entity.getVerifiedName());
        dto.setDisplayPhoneNumber(entity.getDisplayPhoneNumber());
        dto.setWabaId(entity.getWabaId());
        dto.setPhoneId(entity.getPhoneId());
        dto.setDescription(entity.getDescription());
        dto.setStatus(entity.getStatus());
        dto.setApiToken(entity.getApiToken());
        dto.setVerifyToken(entity.getVerifyToken());
        dto.setAppId(entity.getAppId());
        dto.setCreatedAt(entity.getCreatedAt());
        return dto;
    }

    /**
     * Convierte BusinessPhone entity → BusinessPhoneListResponse (proyección para listado)
     */
    public BusinessPhoneListResponse toListDto(BusinessPhone entity) {
        // Listing projection with identity, naming and status fields only; phoneId, wabaId, tokens
        // and health data are not included.
        if (entity == null) return null;
        return BusinessPhoneListResponse.builder()
                .id(entity.getId())
                .name(entity.getName())
                .phoneNumber(entity.getPhoneNumber())
                .description(entity.getDescription())
                .verifiedName(entity.getVerifiedName())
                .displayPhoneNumber(entity.getDisplayPhoneNumber())
                .status(entity.getStatus())
                .build();
    }

    /**
     * Convierte CreateBusinessPhoneRequest → BusinessPhone Entity
     */
    public BusinessPhone toEntity(CreateBusinessPhoneRequest dto) {
        // Sets only the fields a create request supplies; id, status, phone number and verified
        // name are left as the builder leaves unset fields.
        if (dto == null) return null;
        return BusinessPhone.builder()
                .name(dto.getName())
                .description(dto.getDescription())
                .phoneId(dto.getPhoneId())
                .wabaId(dto.getWabaId())
                .apiToken(dto.getApiToken())
                .verifyToken(dto.getVerifyToken())
                .departmentId(dto.getDepartmentId())
                .appSecret(dto.getAppSecret())
                .build();
    }

    /**
     * Convierte BusinessPhone Entity → BusinessPhoneResponse (todos los datos)
     */
    public BusinessPhoneResponse toResponse(BusinessPhone entity) {
        // Full read view that includes the health, messaging tier, daily limit, last error and
        // cool-down fields, but not apiToken, verifyToken, appSecret, phoneId or wabaId.
        if (entity == null) return null;
        return BusinessPhoneResponse.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .phoneNumber(entity.getPhoneNumber())
                .verifiedName(entity.getVerifiedName())
                .displayPhoneNumber(entity.getDisplayPhoneNumber())
                .status(entity.getStatus())
                .healthStatus(entity.getHealthStatus())
                .messagingLimitTier(entity.getMessagingLimitTier())
                .dailyLimit(entity.getDailyLimit())
                .departmentId(entity.getDepartmentId())
                .lastErrorCode(entity.getLastErrorCode())
                .lastErrorMessage(entity.getLastErrorMessage())
                .coolDownUntil(entity.getCoolDownUntil())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Actualiza una BusinessPhone Entity existente con datos de UpdateBusinessPhoneRequest.
     * Solo sobreescribe los campos que vienen con valor (no null).
     * No toca: id, status.
     */
    public void updateEntity(UpdateBusinessPhoneRequest dto, BusinessPhone entity) {
        // Returns silently when either side is null, so the caller gets no sign that nothing was
        // applied.
        if (dto == null || entity == null) return;

        // Null means leave unchanged, so no field can be cleared through this method; an empty
        // string is not null and does overwrite, e.g. a name of "" replaces "Sales" with "".
        if (dto.getName()         != null) entity.setName(dto.getName());
        if (dto.getDescription()  != null) entity.setDescription(dto.getDescription());
        if (dto.getPhoneId()      != null) entity.setPhoneId(dto.getPhoneId());
        if (dto.getWabaId()       != null) entity.setWabaId(dto.getWabaId());
        if (dto.getApiToken()     != null) entity.setApiToken(dto.getApiToken());
        if (dto.getVerifyToken()  != null) entity.setVerifyToken(dto.getVerifyToken());
        if (dto.getDepartmentId() != null) entity.setDepartmentId(dto.getDepartmentId());
        if (dto.getAppSecret()    != null) entity.setAppSecret(dto.getAppSecret());
    }
}
