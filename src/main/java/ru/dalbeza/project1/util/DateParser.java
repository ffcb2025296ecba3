package ru.dalbeza.project1.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the ISO-8601 dates of the server: "yyyy-MM-dd", "yyyy-MM-ddTHH:mm", "yyyy-MM-ddTHH:mm:ss"
 * with an optional fraction of a second and an optional zone ("Z", "+03:00", "+0300", "+03").
 * A space may stand for the "T". A date without a zone is UTC, as the server's times are.
 */
public class DateParser {
    private static final Pattern ISO_8601 = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})"
                    + "(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$");

    /**
     * "2024-05-01T10:15:30" and "2024-05-01T10:15:30.250Z" are the same instant up to the 250 ms;
     * "2024-05-01T13:15:30+03:00" is 10:15:30 UTC.
     */
    public static Date parse(String value) throws InvalidDateException {
        if (value == null) {
            throw new InvalidDateException("Date is null");
        }
        Matcher matcher = ISO_8601.matcher(value.trim());
        if (!matcher.matches()) {
            throw new InvalidDateException("Not an ISO-8601 date: " + value);
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Not lenient, so a month 13 or a day 31.02 is rejected instead of rolled over.
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
        calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
        if (matcher.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
        }
        if (matcher.group(6) != null) {
            calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }
        if (matcher.group(7) != null) {
            // Only milliseconds are kept: ".5" is 500 ms, ".1234567" is 123 ms.
            String fraction = (matcher.group(7) + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }

        long time;
        try {
            time = calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new InvalidDateException("Invalid date: " + value);
        }

        String zone = matcher.group(8);
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.substring(1).replace(":", "");
            int hours = Integer.parseInt(digits.substring(0, 2));
            int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2, 4)) : 0;
            if (hours > 23 || minutes > 59) {
                throw new InvalidDateException("Invalid zone: " + value);
            }
            long offset = (hours * 60L + minutes) * 60L * 1000L;
            // Local time minus its offset gives UTC: 13:00+03:00 is 10:00 UTC.
            time = zone.startsWith("-") ? time + offset : time - offset;
        }
        return new Date(time);
    }
}
