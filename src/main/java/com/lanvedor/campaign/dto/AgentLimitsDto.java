/*
 * Pairs an agent's id, username and status with two groups of quota counters, one for programmed
 * and one for instant campaigns, each holding individual, bulk and total slots.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentLimitsDto {
    private Long agentId;
    private String username;
    private String status;

    /** Limites de campañas programadas */
    private LimitGroup programmed;

    /** Límites de campañas instantáneas */
    private LimitGroup instant;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LimitGroup {
        /**
         * Primitive boolean, so a group built without it reads false, and Lombok names the getter
         * isUseTotal().
         */
        private boolean useTotal;

        private LimitSlot individual;

        private LimitSlot bulk;

        private LimitSlot total;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LimitSlot {
        /**
         * Primitive ints, so a slot built without values reports zero, never null, for max, used
         * and remaining.
         */
        private int max;
        private int used;
        private int remaining;
    }
}
