/*
 * Maps channel codes to display titles and to callback channels read from Spring properties;
 * unknown codes fall back to the code itself or to a default.
 */
package com.lanvedor.campaign.utils;

import java.util.Map;

import org.springframework.core.env.Environment;

public class CanalMapper {

    private static final Map<String, String> CHANNEL_TITLES = Map.of(
            "TWS-88574e75-cc46-4c8f-8a42-1068913a7e50", "CHANNEL-1",
            "TWS-4a74d6ce-2f50-4e04-bd39-db85069d2726", "CHANNEL-2"
    );

    public static String getTitle(String canalCode) {
        return CHANNEL_TITLES.getOrDefault(canalCode, canalCode);
    }
    public static String getCanal(String codeCanal, Environment env) {
        String defaultCanal = env.getProperty("tsa.canal.callback.default", "CANAL_DESCONOCIDO");

        // Codes other than "1" and "2", such as the cart builder's "4", get
        // tsa.canal.callback.default, or "CANAL_DESCONOCIDO" when that is unset; a null code
        // throws NullPointerException.
        return switch (codeCanal) {
            case "1" -> env.getProperty("tsa.canal.callback.channel1", defaultCanal);
            case "2" -> env.getProperty("tsa.canal.callback.channel2", defaultCanal);
            default -> defaultCanal;
        };
    }
}
