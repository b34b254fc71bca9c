/*
 * Holds the string values used to build WhatsApp Business API requests: the messaging product,
 * message type, component types, header formats, button types, a fixed copy-code text, the flow
 * action and the eight flow categories. Message statuses are mapped to Spanish labels through a
 * read-only map that is filled once when the class loads. getFriendlyStatus reads that map
 * case-insensitively and falls back to a default label.
 */
package com.lanvedor.campaign.client.meta.constants;

import java.util.Map;

/**
 * Constantes centralizadas para interacción con la API de Meta (WhatsApp
 * Business API).
 */
public class MetaConstants {

  // Messaging product
  public static final String MESSAGING_PRODUCT_WHATSAPP = "whatsapp";

  // Message types
  public static final String TYPE_TEMPLATE = "template";

  // Component types
  public static final String COMPONENT_TYPE_HEADER = "HEADER";
  /**
   * Component types are upper-case, while the messaging product and message type are lower-case,
   * and String comparisons against them are case-sensitive.
   */
  public static final String COMPONENT_TYPE_BODY = "BODY";
  public static final String COMPONENT_TYPE_FOOTER = "FOOTER";
  public static final String COMPONENT_TYPE_BUTTONS = "BUTTONS";

  // Header formats
  public static final String HEADER_FORMAT_TEXT = "TEXT";
  public static final String HEADER_FORMAT_IMAGE = "IMAGE";
  public static final String HEADER_FORMAT_VIDEO = "VIDEO";
  public static final String HEADER_FORMAT_DOCUMENT = "DOCUMENT";
  public static final String HEADER_FORMAT_LOCATION = "LOCATION";

  // Button types
  public static final String BUTTON_TYPE_URL = "URL";
  public static final String BUTTON_TYPE_PHONE_NUMBER = "PHONE_NUMBER";
  public static final String BUTTON_TYPE_QUICK_REPLY = "QUICK_REPLY";
  public static final String BUTTON_TYPE_COPY_CODE = "COPY_CODE";
  public static final String BUTTON_TYPE_FLOW = "FLOW";

  // Fixed button texts
  public static final String BUTTON_COPY_CODE_FIXED_TEXT = "Copiar código de oferta";

  // Flow action
  public static final String FLOW_ACTION_NAVIGATE = "navigate";

  // ── Flow categories ──────────
  public static final String FLOW_CATEGORY_SIGN_UP = "SIGN_UP";
  /**
   * Together with SIGN_UP, these make up the eight values of FLOW_CATEGORIES, in the same order.
   */
  public static final String FLOW_CATEGORY_SIGN_IN = "SIGN_IN";
  public static final String FLOW_CATEGORY_APPOINTMENT_BOOKING = "APPOINTMENT_BOOKING";
  public static final String FLOW_CATEGORY_LEAD_GENERATION = "LEAD_GENERATION";
  public static final String FLOW_CATEGORY_CONTACT_US = "CONTACT_US";
  public static final String FLOW_CATEGORY_CUSTOMER_SUPPORT = "CUSTOMER_SUPPORT";
  public static final String FLOW_CATEGORY_SURVEY = "SURVEY";
  public static final String FLOW_CATEGORY_OTHER = "OTHER";

  /** Lista de todas las categorías válidas de Flow según la API de Meta. */
  public static final java.util.List<String> FLOW_CATEGORIES = java.util.List.of(
      FLOW_CATEGORY_SIGN_UP, FLOW_CATEGORY_SIGN_IN, FLOW_CATEGORY_APPOINTMENT_BOOKING,
      FLOW_CATEGORY_LEAD_GENERATION, FLOW_CATEGORY_CONTACT_US, FLOW_CATEGORY_CUSTOMER_SUPPORT,
      FLOW_CATEGORY_SURVEY, FLOW_CATEGORY_OTHER);

  // Traducción al español de los estados de mensajes
  public static final Map<String, String> STATUS_LABELS;
  static {
    // This mutable map is filled only here. Once it is wrapped below, put or remove on
    // STATUS_LABELS throws UnsupportedOperationException.
    Map<String, String> map = new java.util.HashMap<>();
    // Keys must stay lower-case because getFriendlyStatus lowercases its input before the lookup.
    map.put("accepted", "Aceptado");
    map.put("sent", "Enviado");
    map.put("delivered", "Entregado");
    map.put("read", "Leído");
    map.put("failed", "Fallido");
    map.put("error", "Error");
    map.put("deleted", "Eliminado");
    STATUS_LABELS = java.util.Collections.unmodifiableMap(map);
  }

  public static String getFriendlyStatus(String status) {
    // This check comes first because calling toLowerCase on null would throw NullPointerException.
    if (status == null)
      return "Desconocido";
    // For example, "DELIVERED" becomes "delivered" and returns "Entregado", while an unmapped
    // value such as "pending" returns "Desconocido".
    return STATUS_LABELS.getOrDefault(status.toLowerCase(), "Desconocido");
  }
}
