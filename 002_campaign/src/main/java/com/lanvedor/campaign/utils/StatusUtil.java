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
}
