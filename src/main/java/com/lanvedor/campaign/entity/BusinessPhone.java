package com.lanvedor.campaign.entity;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.InsertOnlyProperty;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_business_phone")
public class BusinessPhone implements java.io.Serializable {
    /**
     * A fixed serialVersionUID keeps serialized phones readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    @Id
    private Long id;

    private String name;
    private String description;
    private String phoneNumber;
    private String verifiedName;
    private String displayPhoneNumber;
    private String wabaId;
    private String phoneId;
    private String appId;
    private String apiToken;
    private String verifyToken;
    private String appSecret;
    private Long departmentId;

    /**
     * Queries skip DELETED rows, so a new phone starts ACTIVE; the Meta sync then stores Meta's
     * own status.
     */
    @Builder.Default
    private String status = "ACTIVE";

    private String healthStatus;
    private String messagingLimitTier;
    private Integer dailyLimit;

    /**
     * When true, the Meta sync sets messagingLimitTier and dailyLimit; sends are refused while
     * dailyLimit is null.
     */
    @Builder.Default
    private boolean autoSyncLimits = true;

    /**
     * Boxed with no default, so these stay null until first written.
     */
    private Integer dailyInstantSent;
    private Integer dailyProgrammedReserved;
    private LocalDate dailyCapacityDate;

    private String lastErrorCode;
    private String lastErrorMessage;
    private LocalDateTime coolDownUntil;

    /**
     * createdAt is insert-only; later saves leave the stored value as it is.
     */
    @Builder.Default
    @InsertOnlyProperty
    private LocalDateTime createdAt = LocalDateTime.now();
    private LocalDateTime updatedAt;
}
