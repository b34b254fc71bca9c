package com.lanvedor.campaign.utils;

import java.util.Map;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * A claim of the token as text, or null when the claims or the claim are missing. A blank claim
     * is returned as it is.
     */
    public static String getClaimAsString(Map<String, Object> claims, String key) {
        if (claims == null || key == null) return null;
        Object value = claims.get(key);
        // Non-string claims go through toString, e.g. a numeric claim 42 gives "42".
        return value != null ? value.toString() : null;
    }
}
