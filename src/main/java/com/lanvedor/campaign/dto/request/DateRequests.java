/*
 * Date-only range with no time part; nothing here checks the order of the bounds or whether they
 * are null.
 */
package com.lanvedor.campaign.dto.request;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DateRequests {
    private LocalDate startDate;
    private LocalDate endDate;
}
