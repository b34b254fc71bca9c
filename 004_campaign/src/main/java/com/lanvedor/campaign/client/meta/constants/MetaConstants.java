/*
 * Holds fixed strings for building WhatsApp template messages for the Meta API: component types,
 * header formats, button types and the Spanish text for copy-code buttons. It also maps message
 * delivery statuses to Spanish display labels through getFriendlyStatus.
 */
package com.lanvedor.campaign.client.meta.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetaConstants {
  public static final String MESSAGING_PRODUCT_WHATSAPP = "whatsapp";

  public static final String TYPE_TEMPLATE = "template";

  public static final String COMPONENT_TYPE_HEADER = "HEADER";
  public static final String COMPONENT_TYPE_BODY = "BODY";
  public static final String COMPONENT_TYPE_FOOTER = "FOOTER";
  public static final String COMPONENT_TYPE_BUTTONS = "BUTTONS";

  public static final String HEADER_FORMAT_TEXT = "TEXT";
  public static final String HEADER_FORMAT_IMAGE = "IMAGE";
  public static final String HEADER_FORMAT_VIDEO = "VIDEO";
  public static final String HEADER_FORMAT_DOCUMENT = "DOCUMENT";
  public static final String HEADER_FORMAT_LOCATION = "LOCATION";

  public static final String BUTTON_TYPE_URL = "URL";
  public static final String BUTTON_TYPE_PHONE_NUMBER = "PHONE_NUMBER";
  public static final String BUTTON_TYPE_QUICK_REPLY = "QUICK_REPLY";
  public static final String BUTTON_TYPE_COPY_CODE = "COPY_CODE";
  public static final String BUTTON_COPY_CODE_FIXED_TEXT = "Copiar código de oferta";

  /**
   * Read-only once the static block has run. Keys are lowercase, so callers must lowercase a
   * status before looking it up.
   */
  public static final Map<String, String> STATUS_LABELS;

  static {
    Map<String, String> map = new HashMap<>();
    map.put("accepted", "Aceptado");
    map.put("sent", "Enviado");
    map.put("delivered", "Entregado");
    map.put("read", "Leído");
    map.put("failed", "Fallido");
    map.put("error", "Error");
    map.put("deleted", "Eliminado");
    STATUS_LABELS = Collections.unmodifiableMap(map);
  }

  /**
   * The lookup ignores case, so "DELIVERED" becomes "delivered" and yields "Entregado". A null
   * status, or any status missing from the map such as "pending", yields "Desconocido".
   */
  public static String getFriendlyStatus(String status) {
    if (status == null) {
      return "Desconocido";
    }
    return STATUS_LABELS.getOrDefault(status.toLowerCase(), "Desconocido");
  }
}
