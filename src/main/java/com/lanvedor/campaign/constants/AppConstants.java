package com.lanvedor.campaign.constants;

/**
 * Application-level constants:
 * actor identifiers and shared string literals.
 */
public class AppConstants {

    /**
     * Private so the class is only a holder of static constants and is never instantiated.
     */
    private AppConstants() {
        // Utility class - no instantiation
    }

    /**
     * Actor identifier for operations performed by the system itself.
     */
    public static final String SYSTEM_USER = "SYSTEM";

    /**
     * Default note for records that were registered automatically.
     */
    public static final String AUTO_REGISTERED = "Auto-registered";
}
