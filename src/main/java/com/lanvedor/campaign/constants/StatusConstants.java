/*
 * Shared string codes for record status (entity, template, flow, message and campaign states) and
 * health results, held as public static final constants. Code can compare against one named
 * constant instead of repeating a literal, and every value here is distinct, so no two constants
 * collide.
 */
package com.lanvedor.campaign.constants;

public class StatusConstants {

    public static final String ENTITY_ACTIVE = "ACTIVE";
    public static final String ENTITY_INACTIVE = "INACTIVE";
    public static final String ENTITY_CONNECTED = "CONNECTED";
    public static final String ENTITY_DELETED = "DELETED";
    public static final String ENTITY_DRAFT = "DRAFT";
    public static final String ENTITY_SCHEDULED = "SCHEDULED";

    public static final String ENTITY_BLOCKED = "BLOCKED";
    public static final String ENTITY_PROCESSING = "PROCESSING";
    public static final String ENTITY_RESTRICTED = "RESTRICTED";

    public static final String ENTITY_PAUSED = "PAUSED";

    public static final String TEMPLATE_APPROVED = "APPROVED";

    public static final String FLOW_PUBLISHED = "PUBLISHED";

    public static final String FLOW_DEPRECATED = "DEPRECATED";

    public static final String FLOW_THROTTLED = "THROTTLED";

    public static final String MSG_PENDING = "PENDING";
    public static final String MSG_SENT = "SENT";
    public static final String MSG_DELIVERED = "DELIVERED";
    public static final String MSG_READ = "READ";
    public static final String MSG_FAILED = "FAILED";

    /**
     * CAMPAIGN_PARTIALLY_SENT and CANCELLED_LIMIT are grouped with the message codes but do not
     * use the MSG_ prefix.
     */
    public static final String CAMPAIGN_PARTIALLY_SENT = "PARTIALLY_SENT";

    public static final String MSG_RESPONDED = "RESPONDED" ;
    public static final String CANCELLED_LIMIT = "CANCELLED_LIMIT";

    public static final String HEALTH_HEALTHY = "HEALTHY";
    public static final String HEALTH_UNHEALTHY = "UNHEALTHY";

    /**
     * The private constructor stops anyone from creating an instance, so the class acts only as a
     * holder for constants.
     */
    private StatusConstants() {
    }
}
