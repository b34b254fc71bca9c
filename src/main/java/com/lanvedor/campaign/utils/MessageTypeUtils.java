/*
 * Holds lowercase message-type names as static string fields, including both the singular form
 * message and the plural form messages.
 */
package com.lanvedor.campaign.utils;

public class MessageTypeUtils {

    public static String TYPE_TEXT = "text";
    public static String TYPE_LOCATION = "location";
    public static String TYPE_MESSAGE = "message";
    public static String TYPE_MESSAGES = "messages";
    public static String TYPE_INTERACTIVE = "interactive";

    public static String TYPE_FILE = "file";

}
