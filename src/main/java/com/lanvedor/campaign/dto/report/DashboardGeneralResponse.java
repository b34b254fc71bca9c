package com.lanvedor.campaign.dto.report;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Respuesta consolidada del Dashboard General.
 * 
 * Secciones:
 * 1. KPIs Globales
 * 2. Mezcla de Tráfico
 * 3. Tendencia de Entregas
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardGeneralResponse {

    private DashboardGlobalKpiDto globalKpis;

    /**
     * Null unless set explicitly; the builder and no-args constructor supply no empty list.
     */
    private List<DashboardTrafficMixDto> trafficMix;

    /**
     * Same as traffic mix: null unless set.
     */
    private List<DashboardTrendDto> deliveryTrend;
}
