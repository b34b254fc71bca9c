/*
 * Normalizes phone numbers to a 12-digit form beginning with 593, returning null when the digits
 * cannot take that shape. It can also strip a leading plus sign.
 */
package com.lanvedor.campaign.utils;

public class PhoneNumberUtil {
    public static String validatePhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return null;

        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");

        // Example: "099-123-4567" becomes "0991234567" and then "593991234567". A bare 9-digit
        // "991234567" gets the same prefix at the next step.
        if (phoneNumber.startsWith("0") && phoneNumber.length() == 10) {
            phoneNumber = "593" + phoneNumber.substring(1);
        }

        if (phoneNumber.startsWith("9") && phoneNumber.length() == 9) {
            phoneNumber = "593" + phoneNumber;
        }

        if (phoneNumber.length() == 12 && phoneNumber.startsWith("593")) {
            return phoneNumber;
        } else {
            return null;
        }
    }

    public static String cleanPrefix(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }

        if (phoneNumber.startsWith("+")) {
            return phoneNumber.substring(1);
        }

        return phoneNumber;
    }
}
