package com.lanvedor.campaign.entity;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_agent")
public class Agent {

    @Id
    private Long id;

    private Long businessPhoneId;
    private String preferredUsername;
    private String source;
    private String email;
    private String name;
    private String empresa;
    private String givenName;
    private String familyName;

    /**
     * Queries skip DELETED rows and sends need ACTIVE, so a new agent starts ACTIVE.
     */
    @Builder.Default
    private String status = "ACTIVE";

    private Integer currentDailyIndividual;
    private Integer currentDailyBulk;
    private Integer currentDailyInstantTotal;
    private Integer currentDailyProgrammedIndividual;
    private Integer currentDailyProgrammedBulk;
    private Integer currentDailyProgrammedTotal;
    private Integer currentTotalSends;

    private Integer maxDailyIndividual;
    private Integer maxDailyBulk;
    private Integer maxDailyInstantTotal;
    private Integer maxDailyProgrammedIndividual;
    private Integer maxDailyProgrammedBulk;
    private Integer maxDailyProgrammedTotal;
    private Integer maxTotalSends;

    private Boolean useInstantTotal;
    private Boolean useProgrammedTotal;

    private LocalDate lastResetDate;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;

    /**
     * Saving a row that another send saved since it was read fails, so counters are never
     * overwritten with stale values.
     */
    @Version
    private Long version;
}
