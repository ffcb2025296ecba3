package ru.dalbeza.project1.util;

/**
 * Prepares a phone number for sms:, tel: and messenger links.
 */
public class PhoneHelper {

    /**
     * A phone number keeps its digits and a leading "+": "+7 (900) 123-45-67" gives
     * "+79001234567". A text with letters is a messenger nickname and comes back trimmed, without
     * a leading "@". Null gives "".
     */
    public static String getPhoneForIntent(String phone) {
        if (phone == null) {
            return "";
        }
        String value = phone.trim();
        if (value.matches(".*[A-Za-z_].*")) {
            return value.startsWith("@") ? value.substring(1) : value;
        }
        String digits = Utils.getCleanedPhoneNumber(value);
        return value.startsWith("+") ? "+" + digits : digits;
    }
}
