/*
 * Scheduling kinds for quick-send requests; only RECURRENTE makes endDate mandatory.
 */
package com.lanvedor.campaign.integration.programing.dto;

public enum TipoProgramacion {
    SIMPLE,
    RECURRENTE
}
