/*
 * Maps t_business_phone a second time, with other property names such as phoneName, basePath,
 * active and online. Saves go to the same table that BusinessPhone maps, so both classes read and
 * write the same rows.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Older mapping of t_business_phone (the main mapping is BusinessPhone).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_business_phone")
public class TBusinessPhone {

    @Id
    private Long id;

    private String phoneId;

    private String phoneName;

    private String phoneNumber;

    private String phoneBusinessId;

    private String basePath;

    private Boolean active;

    private Boolean online;

    private String description;

    private LocalDateTime updatedAt;
}
