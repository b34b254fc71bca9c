/*
 * Holds two uppercase message-text constants; the first is cut off mid-word.
 */
package com.lanvedor.campaign.utils;

public class EventsUtils {

    public static final String CHAT_CERRADO_TSA = "POR FAVOR CALIFICA ESTA CONVERSACI";

    public static final String MENSAJE_ELIMINADO = "ESTE MENSAJE SE HA ELIMINADO";

}
