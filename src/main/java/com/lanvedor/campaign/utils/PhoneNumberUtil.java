package com.lanvedor.campaign.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Utilidad para validar y formatear números telefónicos en formato E.164.
 */
public class PhoneNumberUtil {

    private static final String DEFAULT_REGION = "EC";

    /**
     * Valida y formatea un número telefónico a E.164.
     * @param phoneNumber Número a validar.
     * @param countryIso Código ISO del país (ej. "CO", "MX").
     * @return El número en formato E.164 sin el símbolo '+' o null si es inválido.
     */
    public static String validatePhoneNumber(String phoneNumber, String countryIso) {
        if (phoneNumber == null || phoneNumber.isBlank()) return null;

        // A blank or missing country falls back to the default region, so a local number without a
        // country code is read as belonging to it.
        String region = (countryIso == null || countryIso.isBlank())
                ? DEFAULT_REGION
                : countryIso.trim().toUpperCase();

        try {
            com.google.i18n.phonenumbers.PhoneNumberUtil util =
                    com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(phoneNumber, region);

            if (!util.isValidNumber(parsed)) {
                return null;
            }

            String e164 = util.format(parsed, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
            // E.164 output always starts with '+', so dropping the first character leaves digits
            // only, e.g. "+593991234567" becomes "593991234567".
            return e164.substring(1); // Quitar '+' inicial
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * Valida usando la región por defecto.
     */
    public static String validatePhoneNumber(String phoneNumber) {
        return validatePhoneNumber(phoneNumber, DEFAULT_REGION);
    }

    /**
     * Mirrors the parsing steps of validatePhoneNumber to explain a rejection; it returns a
     * message even when the number parses as valid.
     */
    public static String getInvalidReason(String phoneNumber, String countryIso) {
        if (phoneNumber == null || phoneNumber.isBlank()) return "Número vacío";

        String region = (countryIso == null || countryIso.isBlank())
                ? DEFAULT_REGION
                : countryIso.trim().toUpperCase();

        try {
            com.google.i18n.phonenumbers.PhoneNumberUtil util =
                    com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(phoneNumber, region);

            // A number that is valid here was rejected by validatePhoneNumber for some other
            // reason, so only a generic format message is given.
            if (util.isValidNumber(parsed)) {
                return "Rechazado por validación de formato";
            }

            return "No corresponde a un número válido para la región " + region + " (prefijo u operador no reconocido)";
        } catch (NumberParseException e) {
            return "No se pudo interpretar el número (" + e.getErrorType() + ")";
        }
    }

    /**
     * Valida si un número almacenado puede ser usado en WhatsApp Meta.
     */
    public static boolean isPlausibleStoredNumber(String phoneNumber) {
        // Checks only 8 to 15 digits with no '+' or separators, the shape produced by
        // validatePhoneNumber; it does not recheck the region.
        return phoneNumber != null && phoneNumber.matches("\\d{8,15}");
    }

    /**
     * Retorna el número con solo dígitos (sin prefijo '+').
     */
    public static String digitsOnly(String phoneNumber) {
        if (phoneNumber == null) return null;
        // Strips every non-digit, including spaces, dashes and parentheses, not just a leading
        // '+'.
        return phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * Elimina el prefijo '+' de un número telefónico.
     */
    public static String cleanPrefix(String phoneNumber) {
        if (phoneNumber == null) return null;
        if (phoneNumber.startsWith("+")) {
            return phoneNumber.substring(1);
        }
        return phoneNumber;
    }
}
