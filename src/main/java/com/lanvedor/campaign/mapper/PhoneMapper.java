/*
 * Converts phone records between the BusinessPhone entity and its DTO, request and response
 * shapes. Every method builds a fresh target object except updateEntity, which writes into an
 * entity the caller already holds. The outbound methods copy different field subsets: toDto
 * carries the API and verify tokens, while toResponse and toListDto carry neither. Methods taking
 * a request or response shape return null for null input, but toServerStatusDto,
 * toEntity(BusinessPhoneDto) and toDto dereference their argument directly and need it non-null.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.BusinessPhoneDto;
import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.BusinessPhoneResponse;
import com.lanvedor.campaign.dto.CreateBusinessPhoneRequest;
import com.lanvedor.campaign.dto.ServerStatusDto;
import com.lanvedor.campaign.dto.UpdateBusinessPhoneRequest;
import com.lanvedor.campaign.entity.BusinessPhone;

public class PhoneMapper {
    /**
     * Mixes persisted fields with two values the entity does not hold; online and basePath come
     * from the caller and are copied as given, so a null online stays null in the DTO.
     */
    public ServerStatusDto toServerStatusDto(BusinessPhone phone, Boolean online, String basePath) {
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

    public BusinessPhone toEntity(BusinessPhoneDto dto) {
        BusinessPhone entity = new BusinessPhone();
        // The DTO's id is copied unchanged, null included. createdAt is not copied, although toDto
        // fills it, so a round trip through toDto and back here drops it.
        entity.setId(dto.getId());
        entity.setName(dto.getName());
        entity.setPhoneNumber(dto.getPhoneNumber());
        entity.setVerifiedName(dto.getVerifiedName());
        entity.setDisplayPhoneNumber(dto.getDisplayPhoneNumber());
        entity.setWabaId(dto.getWabaId());
        entity.setPhoneId(dto.getPhoneId());
        entity.setDescription(dto.getDescription());
        // A null status is skipped, so the entity keeps whatever status it was constructed with
        // instead of being overwritten with null.
        if (dto.getStatus() != null) entity.setStatus(dto.getStatus());
        entity.setApiToken(dto.getApiToken());
        entity.setVerifyToken(dto.getVerifyToken());
        entity.setAppId(dto.getAppId());
        return entity;
    }

    public BusinessPhoneDto toDto(BusinessPhone entity) {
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

    public BusinessPhoneListResponse toListDto(com.lanvedor.campaign.entity.BusinessPhone entity) {
        if (entity == null) {
            return null;
        }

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
     * Uses only the eight request fields; id, phone number, status and the remaining columns are
     * not set here. Unlike toEntity(BusinessPhoneDto), this path does set departmentId and
     * appSecret.
     */
    public BusinessPhone toEntity(CreateBusinessPhoneRequest dto) {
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
     * Produces the read model with the health, limit, error and cool-down fields that the other
     * outbound methods omit; no token or secret field is copied.
     */
    public BusinessPhoneResponse toResponse(BusinessPhone entity) {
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
     * Applies a partial update in place: each non-null request field overwrites the entity and
     * each null one leaves it untouched, so a request carrying only name="Sales" changes just the
     * name. No field can be cleared to null this way, and since nothing is returned or saved here,
     * the caller must persist the entity itself.
     */
    public void updateEntity(UpdateBusinessPhoneRequest dto, BusinessPhone entity) {
        if (dto == null || entity == null) return;

        if (dto.getName() != null) entity.setName(dto.getName());
        if (dto.getDescription() != null) entity.setDescription(dto.getDescription());
        if (dto.getPhoneId() != null) entity.setPhoneId(dto.getPhoneId());
        if (dto.getWabaId() != null) entity.setWabaId(dto.getWabaId());
        if (dto.getApiToken() != null) entity.setApiToken(dto.getApiToken());
        if (dto.getVerifyToken() != null) entity.setVerifyToken(dto.getVerifyToken());
        if (dto.getDepartmentId() != null) entity.setDepartmentId(dto.getDepartmentId());
        if (dto.getAppSecret() != null) entity.setAppSecret(dto.getAppSecret());
    }
}
