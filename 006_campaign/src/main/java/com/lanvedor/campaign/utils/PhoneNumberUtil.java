package com.lanvedor.campaign.utils;

public class PhoneNumberUtil {

    private static final String ECUADOR_PREFIX = "593";

    /**
     * Strips non-digits, then returns 593 followed by the nine digits after the local 0. Examples:
     * "0991234567" gives "593991234567", and "991234567" gives "593991234567". Returns null for
     * null or for any other shape.
     */
    public static String validatePhoneNumber(String input) {
        if (input == null) {
            System.out.println("Número de teléfono nulo recibido para normalizar");
            return null;
        }

        String phone = input.replaceAll("\\D", "");  // Elimina cualquier carácter no numérico

        // Casos exactos para Ecuador
        if (phone.length() == 13 && phone.startsWith(ECUADOR_PREFIX)) {
            // 13 digits starting with 593 means a 0 follows the prefix; substring(4) drops it.
            // Example: "5930991234567" gives "593991234567".
            return ECUADOR_PREFIX + phone.substring(4);  // incluye 593 seguido del 0 local
        } else if (phone.length() == 12 && phone.startsWith(ECUADOR_PREFIX)) {
            return phone;
        } else if (phone.length() == 10 && phone.startsWith("0")) {
            return ECUADOR_PREFIX + phone.substring(1);  // formato local con 0
        } else if (phone.length() == 9 && phone.startsWith("9")) {
            return ECUADOR_PREFIX + phone;  // formato sin 0 ni prefijo
        }

        // Casos específicos de riesgo conocidos
        if (phone.startsWith("0")) {
            System.out.println("Número de teléfono inválido (empezando con 0): " + input);
        } else {
            System.out.println("Número de teléfono inválido para normalizar: [" + input + "]");
        }

        return null;
    }
}
