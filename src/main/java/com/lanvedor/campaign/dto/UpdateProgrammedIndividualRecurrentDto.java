/*
 * Partial edit of a recurrent individual campaign, covering its dates, recurrence, channel, phone
 * and variables.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Edit of a recurrent individual campaign; null fields are left unchanged.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProgrammedIndividualRecurrentDto {
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    private String recurrenceType;
    /**
     * Boxed, so an omitted interval stays null and the stored value is kept instead of being set
     * to zero.
     */
    private Integer recurrenceInterval;
    private Long channelId;
    private String phone;
    private Map<String, String> variables;
}
