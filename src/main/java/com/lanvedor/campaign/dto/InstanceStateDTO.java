/*
 * Projection of one instance's phone state; because columns map by name, renaming a field needs
 * the query alias renamed with it.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of BusinessPhoneDAO.findAllInstancesByBasePathNotNull, columns mapped by name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InstanceStateDTO {
    private String phoneName;
    private String description;
    private String phoneNumber;
    private Boolean active;
    private Boolean online;
    private String basePath;
}
