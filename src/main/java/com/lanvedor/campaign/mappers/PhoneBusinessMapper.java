/*
 * Turns a BusinessPhoneDTO into a TBusinessPhone entity in one of two ways: it builds a new
 * entity, or it overwrites an entity already loaded. Each path copies the same eight DTO fields
 * and stamps updatedAt with the current time.
 */
package com.lanvedor.campaign.mappers;

import com.lanvedor.campaign.dto.BusinessPhoneDTO;
import com.lanvedor.campaign.entity.TBusinessPhone;

import java.time.LocalDateTime;

public class PhoneBusinessMapper {

    /**
     * Null DTO values are copied as they are, so the entity gets nulls for any field the caller
     * left out.
     */
    public static TBusinessPhone mapToBusinessPhone(BusinessPhoneDTO businessPhoneDTO) {
        return TBusinessPhone.builder()
                .phoneId(businessPhoneDTO.getPhoneId())
                .phoneName(businessPhoneDTO.getPhoneName())
                .phoneNumber(businessPhoneDTO.getPhoneNumber())
                .phoneBusinessId(businessPhoneDTO.getPhoneBusinessId())
                .basePath(businessPhoneDTO.getBasePath())
                .active(businessPhoneDTO.getActive())
                .online(businessPhoneDTO.getOnline())
                .description(businessPhoneDTO.getDescription())
                .updatedAt(LocalDateTime.now())
                .build();
    }

    /**
     * The existing entity is changed in place and returned, so any other reference to it sees the
     * new values; fields not listed here, such as its key, are left as they were.
     */
    public static TBusinessPhone mapToBusinessPhoneForUpdate(TBusinessPhone existingPhone, BusinessPhoneDTO businessPhoneDTO) {
        existingPhone.setPhoneId(businessPhoneDTO.getPhoneId());
        existingPhone.setPhoneName(businessPhoneDTO.getPhoneName());
        existingPhone.setPhoneNumber(businessPhoneDTO.getPhoneNumber());
        existingPhone.setPhoneBusinessId(businessPhoneDTO.getPhoneBusinessId());
        existingPhone.setBasePath(businessPhoneDTO.getBasePath());
        existingPhone.setActive(businessPhoneDTO.getActive());
        existingPhone.setOnline(businessPhoneDTO.getOnline());
        existingPhone.setDescription(businessPhoneDTO.getDescription());
        // The update time is taken from the local clock when the mapping runs, not from the DTO.
        existingPhone.setUpdatedAt(LocalDateTime.now());

        return existingPhone;
    }
}
