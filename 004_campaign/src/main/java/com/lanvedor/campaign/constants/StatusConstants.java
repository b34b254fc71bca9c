package com.lanvedor.campaign.constants;

/**
 * Canonical status strings used across the application.
 *
 * <p>Groups:
 * <ul>
 *   <li><b>Entity status</b> — generic lifecycle statuses.</li>
 *   <li><b>Template status</b> — template approval values.</li>
 *   <li><b>Campaign message status</b> — per-message delivery states.</li>
 *   <li><b>Campaign status</b> — campaign-level aggregate states.</li>
 *   <li><b>Health status</b> — health check values.</li>
 * </ul>
 */
public class StatusConstants {

    /**
     * Private so these status strings are reached only statically; the class holds no state.
     */
    private StatusConstants() {
        // Utility class - no instantiation
    }

    // ─── Generic entity lifecycle ─────────────────────────────────────────────

    /** Entity is active. */
    public static final String ENTITY_ACTIVE       = "ACTIVE";

    /** Entity is deactivated. */
    public static final String ENTITY_INACTIVE     = "INACTIVE";

    /** Entity is connected. */
    public static final String ENTITY_CONNECTED    = "CONNECTED";

    /** Entity has been deleted. */
    public static final String ENTITY_DELETED      = "DELETED";

    /** Entity is in draft state. */
    public static final String ENTITY_DRAFT        = "DRAFT";

    /** Entity is scheduled for future execution. */
    public static final String ENTITY_SCHEDULED    = "SCHEDULED";

    /** Entity is blocked. */
    public static final String ENTITY_BLOCKED      = "BLOCKED";

    /** Entity is being processed. */
    public static final String ENTITY_PROCESSING   = "PROCESSING";

    /** Entity is restricted. */
    public static final String ENTITY_RESTRICTED   = "RESTRICTED";

    // ─── Template lifecycle ───────────────────────────────────────────────────

    /** Template has been approved. */
    public static final String TEMPLATE_APPROVED   = "APPROVED";

    // ─── Campaign message delivery status ────────────────────────────────────

    /** Message is pending. */
    public static final String MSG_PENDING         = "PENDING";

    /** Message has been sent. */
    public static final String MSG_SENT            = "SENT";

    /** Message has been delivered. */
    public static final String MSG_DELIVERED       = "DELIVERED";

    /** Message has been read. */
    public static final String MSG_READ            = "READ";

    /** Message delivery failed. */
    public static final String MSG_FAILED          = "FAILED";

    /** Campaign partially sent. */
    public static final String CAMPAIGN_PARTIALLY_SENT = "PARTIALLY_SENT";

    /** Recipient replied to the message. */
    public static final String MSG_RESPONDED       = "RESPONDED";

    // ─── Health status ────────────────────────────────────────────────────────

    /** Health check passed. */
    public static final String HEALTH_HEALTHY      = "HEALTHY";

    /** Health check failed. */
    public static final String HEALTH_UNHEALTHY    = "UNHEALTHY";
}
