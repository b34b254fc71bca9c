package com.lanvedor.campaign.utils;

/**
 * These fields are not final, so any code can reassign them.
 */
public class StatusUtil {

    //Error code generic meta wahatsapp
    public static String ST_ERROR = "error";

    //Accepted status
    public static String ST_ACCEPTED = "accepted";

    //Status not information
    public static String ST_UNKNOWN = "unknown";

    //Conversation role of an advisor message
    public static String ST_ASESOR = "ASESOR";

    //Conversation state after a campaign send
    public static String ST_CAMPANA = "CAMPANA";

    //Role and message mode of ThinkAgent messages
    public static String ROL_THINKAGENT = "THINKAGENT";
}
