package com.lanvedor.campaign.utils;

/**
 * Identificador para producto de mensajería.
 * Ejemplo: "whatsapp"
 */

public class MessagingProduct {
    /** Producto que utiliza la API de WhatsApp. */
    public static final String WHATSAPP = "whatsapp";
}
