/*
 * Holds four public string constants: an event name equal to its own constant name, and three
 * uppercase message texts.
 */
package com.lanvedor.campaign.utils;

public class EventsUtils {
    public static final String CONVERSACION_CERRADA = "CONVERSACION_CERRADA";
    public static final String CHAT_CERRADO_TSA = "POR FAVOR CALIFICA ESTA CONVERSACI"; // Contains "Por favor califica"
    public static final String CHAT_CERRADO_HIPER = "EL CHAT FUE CERRADO";
    public static final String MENSAJE_ELIMINADO = "ESTE MENSAJE SE HA ELIMINADO";
}
