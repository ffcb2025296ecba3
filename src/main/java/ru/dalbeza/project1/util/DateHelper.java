/*
 * Converts between epoch values, server date strings and Date objects, and renders dates and
 * durations as localized display text. Most formatters build a new SimpleDateFormat in the
 * device's default zone and locale on each call, and unit labels come from string resources read
 * through the context captured when the class loads. The parse and format pairs for event and
 * notification strings shift by the zone offset, so that text without a zone is read and written
 * as UTC. Several interval formatters repeat the same split of seconds into days, hours and
 * minutes, but each uses its own labels and its own rule for which units to show.
 */
package ru.dalbeza.project1.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;

public class DateHelper {
    /**
     * Read once when the class is first loaded, so App.getInstance() must already return a live
     * instance before any method here is first called.
     */
    private static final Context appContext = App.getInstance().getApplicationContext();

    public static final int MINUTE = 60 * 1000;
    public static final int HOUR = 60 * MINUTE;
    /**
     * HOUR is an int, so 24 * HOUR is computed in int arithmetic: 86,400,000 fits, and the result
     * is then widened to long.
     */
    public static final long DAY = 24 * HOUR;
    /**
     * DAY is long, so this product is computed in long arithmetic. The value 2,592,000,000 would
     * overflow an int.
     */
    public static final long MONTH = 30 * DAY;
    public static final int SECOND = 1000;



    public static String formatShortDate(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }

    /**
     * Returns epoch milliseconds from the Date produced by DateParser. On InvalidDateException it
     * prints the stack trace and returns 0, so callers cannot tell bad input from the epoch
     * itself.
     */
    public static long utcToUnixtime(String utcTime) {
        try {
            return DateParser.parse(utcTime).getTime();
        } catch (InvalidDateException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Date longToDate(int date) {
        // The cast comes before the multiply so the product is a long. For example, 2,000,000,000
        // seconds times 1000 would overflow an int.
        return new Date(1000 * (long)date);
    }

    public static Date longToDate(long date) {
        // Takes epoch seconds, not milliseconds.
        return new Date(1000 * date);
    }


    /**
     * Splits a count of seconds and shows at most the two largest units, with no seconds. For
     * example, 93,784 gives 1 day, a remainder of 7,384, then 2 hours, a remainder of 184, then 3
     * minutes, which prints "1" dayShort " 2" hourShort and drops the minutes. Any input under 60
     * prints "0" followed by the m label.
     */
    public static String getHistoryLocalizedInterval(int seconds) {

        // These locals count seconds and hide the millisecond class constants with the same names.
        final int MINUTE = 60;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24* HOUR;

        final int days = seconds / DAY;
        seconds = seconds - days * DAY;

        final int hours = seconds / HOUR;
        seconds = seconds - hours * HOUR;

        final int minutes = seconds / MINUTE;


        if (days != 0) {
            return "" + days + appContext.getString(R.string.dayShort) + (hours != 0 ? (" " + hours + appContext.getString(R.string.hourShort)) : "");
        }
        else if (hours !=0) {
            return "" + hours + appContext.getString(R.string.hourShort) + (minutes != 0 ? (" " + minutes + appContext.getString(R.string.m)) : "");
        }
        else {
            return "" + minutes + appContext.getString(R.string.m);
        }
    }


    /**
     * Works like getHistoryLocalizedInterval but also keeps the leftover seconds. Input under one
     * minute returns an empty string.
     */
    public static String getVideoFileLocalizedInterval(int seconds) {

        final int MINUTE = 60;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24* HOUR;

        final int days = seconds / DAY;
        seconds = seconds - days * DAY;

        final int hours = seconds / HOUR;
        seconds = seconds - hours * HOUR;

        final int minutes = seconds / MINUTE;
        // After hours are removed, seconds is below 3,600, so % 60 leaves only the seconds past
        // the last whole minute.
        seconds = seconds % 60;


        if (days != 0) {
            return "" + days + appContext.getString(R.string.dayShort) + (hours != 0 ? (" " + hours + appContext.getString(R.string.hourShort)) : "");
        }
        else if (hours !=0) {
            return "" + hours + appContext.getString(R.string.hourShort) + (minutes != 0 ? (" " + minutes + appContext.getString(R.string.m)) : "");
        }
        else if (minutes !=0) {
            // This branch output starts with a space and has no separator before the seconds. For
            // example, 125 gives " 2" m then "5" short_seconds.
            return  (" " + minutes + appContext.getString(R.string.m)) + (seconds !=0 ?  seconds + appContext.getString(R.string.short_seconds) : "");
        }
        else {
            return "";
        }
    }


    /**
     * Appends each non-zero unit among days, hours and minutes, each followed by a space, so the
     * result has a trailing space. Input under 60 gives an empty string. The minute label is
     * minuteShort, not the m label used by the two methods above.
     */
    public static String getLocalizedInterval(int seconds) {

        final int MINUTE = 60;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24* HOUR;

        final int days = seconds / DAY;
        seconds = seconds - days * DAY;

        final int hours = seconds / HOUR;
        seconds = seconds - hours * HOUR;

        final int minutes = seconds / MINUTE;

        StringBuilder sb = new StringBuilder(40);
        if (days != 0) {
            sb.append(days);
            sb.append(appContext.getString(R.string.dayShort));
            sb.append(' ');
        }

        if (hours !=0) {
            sb.append(hours);
            sb.append(appContext.getString(R.string.hourShort));
            sb.append(' ');
        }

        if (minutes != 0) {
            sb.append(minutes);
            sb.append(appContext.getString(R.string.minuteShort));
            sb.append(' ');
        }

        return sb.toString();

    }


    /**
     * Describes how long ago a past date was, relative to the current clock and today's local
     * midnight. Within three hours today it gives a relative "ago" text, later today just the
     * time, then yesterday, then a weekday name, and past that the full date.
     */
    public static String formatTimeElapsed(Date date) {
        if (date == null) return "";

        final long SECOND = 1000;
        final long MINUTE = 60 * SECOND;
        final long HOUR = 60 * MINUTE;
        final long DAY = 24 * HOUR;
        // Six days, despite the name.
        final long DAYS5 = 6 * DAY;

        long curDate = (new Date()).getTime();
        long evDate = date.getTime();

        String justNowString = appContext.getString(R.string.justNow);
        String agoString = appContext.getString(R.string.ago);
        String yesterdayString = appContext.getString(R.string.yesterday);
        String hourShortString = appContext.getString(R.string.hourShort);

        String minuteShortString = appContext.getString(R.string.minuteShort);

        long delta = (new Date()).getTime() - date.getTime();

        // A new calendar starts at the current instant in the default zone. Clearing the time
        // fields below turns it into today's local midnight.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Milliseconds from the date back to today's midnight. It is positive only for dates
        // before today, and picks the yesterday or weekday branch below.
        long morningDelta = cal.getTime().getTime() - date.getTime();

        String timeStr = new SimpleDateFormat("HH:mm").format(date);

        // A date exactly at midnight is not after it, so it falls to the yesterday branch. A
        // future date later today has a negative delta, which is at most MINUTE, so it shows
        // justNow.
        if (date.after(cal.getTime())) {
            if (delta <= 3 * HOUR) {
                String hours = "";
                String minutes = "";

                if (delta <= MINUTE) {
                    return justNowString;
                }
                else {
                    // For a delta of 95 minutes, hours is "1" and minutes is "35". Each part is
                    // parsed back with Integer.valueOf and added only when non-zero, so 60 minutes
                    // gives just "1" hourShort " " before the ago text.
                    hours = "" + (delta / HOUR);
                    minutes = "" + ((delta / MINUTE) % 60);
                    String tlString = "";
                    if (Integer.valueOf(hours) > 0) tlString = hours + " " + hourShortString + " ";
                    if (Integer.valueOf(minutes) > 0) tlString = tlString + minutes + " " + minuteShortString + " ";

                    tlString = tlString + agoString;

                    return tlString;
                }
            }
            else {
                return timeStr;
            }
        }
        else if (morningDelta < DAY) {
            return yesterdayString + ", " + timeStr;
        }
        else if (morningDelta < DAYS5) {
            // Maps Calendar weekday constants to string resources. The map is rebuilt on every
            // call that reaches this branch.
            Map<Integer, Integer> map = new HashMap<Integer, Integer>();
            map.put(Calendar.SUNDAY, R.string.sunday);
            map.put(Calendar.MONDAY, R.string.monday);
            map.put(Calendar.TUESDAY, R.string.tuesday);
            map.put(Calendar.WEDNESDAY, R.string.wednesday);
            map.put(Calendar.THURSDAY, R.string.thursday);
            map.put(Calendar.FRIDAY, R.string.friday);
            map.put(Calendar.SATURDAY, R.string.saturday);


            Calendar c = Calendar.getInstance();
            c.setTime(date);

            return appContext.getString(map.get(c.get(Calendar.DAY_OF_WEEK))) + ", " + timeStr;
        }
        else {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
        }
    }

    /**
     * Describes the time left until a future date, rounded down, as at most two units. Past dates
     * and anything under about five seconds give "0" secondShort.
     */
    public static String getDifferenceTimeToCurrentTime(Date date) {
        if (date == null) return "";

        long currDatTime = System.currentTimeMillis();
        long deltaTime = date.getTime() - currDatTime;

        // Months here are fixed 30-day blocks, the same length as the MONTH constant.
        long monthConst = 30;

        String result = "0" + appContext.getString(R.string.secondShort);

        if (deltaTime >= (monthConst*DAY)) {
            long month = deltaTime / (monthConst*DAY);
            // Despite the name, this is the number of whole days left after the months.
            long hour = (deltaTime - (month * (monthConst*DAY))) / DAY;

            String sMonth = appContext.getString(R.string.monthShort);
            String sHours = appContext.getString(R.string.dayShort);

            return hour == 0 ? ( month + sMonth) : (month + sMonth + " " + hour + sHours);
        } else if (deltaTime >= DAY) {
            // In this branch, hours holds whole days and minutes holds the leftover whole hours.
            // Both labels below follow that.
            long hours = deltaTime / (DAY);
            long minutes = (deltaTime - (hours * (DAY))) / HOUR;

            String sHours = appContext.getString(R.string.dayShort);
            String sMinuts = appContext.getString(R.string.hourShort);

            while ((minutes % 5) != 0) minutes--;
            return minutes == 0 ? ( hours + sHours) : (hours + sHours + " " + minutes + sMinuts);
        } else if (deltaTime >= HOUR) {
            // In this branch, minutes holds whole hours and seconds holds the leftover whole
            // minutes, which are also rounded down to a multiple of 5.
            long minutes = deltaTime / (HOUR);
            long seconds = (deltaTime - (minutes * (HOUR))) / MINUTE;

            String sMinutes = appContext.getString(R.string.hourShort);
            String sSeconds = appContext.getString(R.string.minuteShort);

            while ((seconds % 5 ) != 0) seconds--;
            return seconds == 0 ? ( minutes + sMinutes) : (minutes + sMinutes + " " + seconds + sSeconds);
        } else if (deltaTime >= MINUTE) {
            // In this branch, sec holds whole minutes and mis holds the leftover whole seconds,
            // which are rounded down to a multiple of 10.
            long sec = deltaTime / (MINUTE);
            long mis = (deltaTime - (sec * (MINUTE))) / SECOND;

            String sSecond = appContext.getString(R.string.minuteShort);
            String sMisec = appContext.getString(R.string.secondShort);


            while ((mis%10) != 0) mis--;
            return mis == 0 ? ( sec + sSecond) : (sec + sSecond + " " + mis + sMisec);
        } else {
            // Truncates to whole seconds, still in milliseconds. A negative delta for a past date
            // stays negative and skips the check below.
            long sec = deltaTime / (1000) * 1000;
            String sSecond = appContext.getString(R.string.secondShort);

            // Rounds down to a multiple of 5 seconds. For example, 7,400 ms becomes 7,000 and then
            // 5,000, which gives "5" secondShort. For 3,000 ms it loops down to 0 and falls
            // through to the default result.
            if (sec > 1000) {

                while ((sec%5000) != 0) sec-=1000;

                if (sec > 0)
                    return (sec / 1000 + sSecond);
            }
        }

        return result;
    }

    /**
     * Locale-dependent pattern with a long date style and a medium time style, returned for
     * callers to apply themselves.
     */
    public static DateFormat commonDateFormat() {
        return DateFormat.getDateTimeInstance(
                DateFormat.LONG,
                DateFormat.MEDIUM);
    }

    /**
     * Same steps as formatTimeElapsed, with two differences. A date earlier today but more than
     * three hours ago gets the today label before its time. The minute label is the m resource,
     * not minuteShort.
     */
    public static String formatTimeElapsedHistory(Date date) {

        if (date == null) return "";

        final long SECOND = 1000;
        final long MINUTE = 60 * SECOND;
        final long HOUR = 60 * MINUTE;
        final long DAY = 24 * HOUR;
        final long DAYS5 = 6 * DAY;

        long curDate = (new Date()).getTime();
        long evDate = date.getTime();

        String justNowString = appContext.getString(R.string.justNow);
        String agoString = appContext.getString(R.string.ago);
        String yesterdayString = appContext.getString(R.string.yesterday);
        String todayString = appContext.getString(R.string.today);
        String hourShortString = appContext.getString(R.string.hourShort);

        String minuteShortString = appContext.getString(R.string.m);

        long delta = (new Date()).getTime() - date.getTime();

        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long morningDelta = cal.getTime().getTime() - date.getTime();

        String timeStr = new SimpleDateFormat("HH:mm").format(date);

        if (date.after(cal.getTime())) {
            if (delta <= 3 * HOUR) {
                String hours = "";
                String minutes = "";

                if (delta <= MINUTE) {
                    return justNowString;
                }
                else {
                    hours = "" + (delta / HOUR);
                    minutes = "" + ((delta / MINUTE) % 60);
                    String tlString = "";
                    if (Integer.valueOf(hours) > 0) tlString = hours + " " + hourShortString + " ";
                    if (Integer.valueOf(minutes) > 0) tlString = tlString + minutes + " " + minuteShortString + " ";

                    tlString = tlString + agoString;

                    return tlString;
                }
            }
            else {
                return todayString + ", " + timeStr;
            }
        }
        else if (morningDelta < DAY) {
            return yesterdayString + ", " + timeStr;
        }
        else if (morningDelta < DAYS5) {
            Map<Integer, Integer> map = new HashMap<Integer, Integer>();
            map.put(Calendar.SUNDAY, R.string.sunday);
            map.put(Calendar.MONDAY, R.string.monday);
            map.put(Calendar.TUESDAY, R.string.tuesday);
            map.put(Calendar.WEDNESDAY, R.string.wednesday);
            map.put(Calendar.THURSDAY, R.string.thursday);
            map.put(Calendar.FRIDAY, R.string.friday);
            map.put(Calendar.SATURDAY, R.string.saturday);


            Calendar c = Calendar.getInstance();
            c.setTime(date);

            return appContext.getString(map.get(c.get(Calendar.DAY_OF_WEEK))) + ", " + timeStr;
        }
        else {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
        }
    }

    /**
     * Takes epoch seconds and formats them in the default zone, with the month name taken from the
     * locale.
     */
    public static String formatPeriodTimeEmptyDate(Long timeStart) {
        Long timeStampStart = timeStart * 1000L;
        Date datePointStart = new Date(timeStampStart);
        return new SimpleDateFormat("dd MMM HH:mm").format(datePointStart);
    }

    /**
     * Formats in GMT+00, so a duration in seconds below one day yields its hour part. For example,
     * 5,400 seconds gives "01".
     */
    public static String formatPeriodTimeEmptyDateHH(Long timeStart) {
        Long timeStampStart = timeStart * 1000L;
        Date datePointStart = new Date(timeStampStart);
        SimpleDateFormat format = new SimpleDateFormat("HH");
        format.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        return format.format(datePointStart);
    }

    /**
     * Formats in GMT+00, so for a duration in seconds this yields the minute part within the hour.
     * For example, 5,400 seconds gives "30".
     */
    public static String formatPeriodTimeEmptyDateMM(Long timeStart) {
        Long timeStampStart = timeStart * 1000L;
        Date datePointStart = new Date(timeStampStart);
        SimpleDateFormat format = new SimpleDateFormat("mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        return format.format(datePointStart);
    }



    /**
     * Reads a zone-less server timestamp such as yyyy-MM-ddTHH:mm:ss, with optional fractional
     * text, as UTC wall-clock time. Parse errors propagate to the caller.
     */
    public static Date parseEventDate(String str) throws Exception {
        // Everything from the first dot onward is dropped, including any fractional seconds and
        // suffix. Without a dot, trailing text after the seconds is ignored, because
        // DateFormat.parse(String) does not require the whole string to match.
        int ind = str.indexOf(".");
        String dateEventStr  = "";
        if (ind != -1) {
            dateEventStr = str.substring(0, ind);
        }
        else {
            dateEventStr = str;
        }
        dateEventStr = dateEventStr.replace('T',' ');
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The parser uses the default zone, so this instant is the UTC instant minus the local
        // offset.
        Date dateEvent = sdf.parse(dateEventStr);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateEvent);
        // Adding the local offset back yields the instant the text names in UTC. The offset is
        // looked up at the shifted instant, so it can be off by the DST change near a transition.
        cal.add(Calendar.MILLISECOND, cal.getTimeZone().getOffset(cal.getTimeInMillis()));
        return cal.getTime();
    }

    /**
     * Inverse of parseEventDate for epoch seconds. It subtracts the local offset so that
     * formatting in the default zone prints UTC wall-clock time.
     */
    public static String formatEventDateFromLogTime(long timestamp) {
        Date date = new Date(timestamp * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MILLISECOND, -cal.getTimeZone().getOffset(cal.getTimeInMillis()));
        // The milliseconds and the Z come from a fixed literal in the pattern, not from the
        // timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.077Z'");
        String str = sdf.format(cal.getTime());
        return str;
    }

    public static String formatTripHeaderTitle(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy - EEEE").format(date);
    }

    public static String formatShortDateHistory(Date date) {
        return new SimpleDateFormat("EEE HH:mm").format(date);
    }

    public static String formatTripDateTimeInterval(Date start, Date end, String separator) {
        // The separator is placed inside the pattern unquoted, so any letters in it are read as
        // pattern letters. They must be quoted to appear as literal text. Start and end go on
        // separate lines.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy " + separator + " H:mm");
        String datePointStart = sdf.format(start);
        String datePointEnd = sdf.format(end);
        return datePointStart +"\n"+ datePointEnd;
    }

    public static String formatTripTimeInterval(Date start, Date end) {
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
        String datePointStart = sdf.format(start);
        String datePointEnd = sdf.format(end);
        return datePointStart + " - " + datePointEnd;
    }
    public static String formatTripTimeIntervalWithSec(Date start, Date end) {
        // Despite the method name, this pattern shows only hours and minutes, padded to two
        // digits, while formatTripTimeInterval does not pad hours.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String datePointStart = sdf.format(start);
        String datePointEnd = sdf.format(end);
        return datePointStart + " - " + datePointEnd;
    }

    /**
     * Takes epoch seconds.
     */
    public static String formatPointTime(long timestamp) {
        Date date = new Date(timestamp *1000L);
        return new SimpleDateFormat("dd.MM HH:mm").format(date);
    }

    /**
     * Takes epoch seconds.
     */
    public static String formatHHMMTime(long timestamp) {
        Date date = new Date(timestamp *1000L);
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static String formatLongDate(Date date) {

        return new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(date);
    }

    public static String formatTitleIntervalDate(Calendar start, Calendar end) {
        long diff = (start.getTimeInMillis() - end.getTimeInMillis());
        // Absolute difference truncated to whole days. A gap from 24 hours up to under 48 hours,
        // such as 30 hours, counts as 1 and shows only the start date with its weekday. Any other
        // gap shows a start-to-end range.
        long days = TimeUnit.MILLISECONDS.toDays(Math.abs(diff));
        if (days == 1) {
            return new SimpleDateFormat("E, MMM dd, yyyy").format(start.getTime());
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, H:mm");
        String datePointStart = sdf.format(start.getTime());
        String datePointEnd = sdf.format(end.getTime());
        return datePointStart + " - " + datePointEnd;
    }

    public static String formatShortDateOnly(Calendar cal) {
        if (cal == null) return "";
        return new SimpleDateFormat("dd.MM.yy").format(cal.getTime());
    }

    /**
     * Builds zero-padded 24-hour HH:mm text from the calendar's own fields, so it uses that
     * calendar's zone rather than the default one.
     */
    public static String formatShortTimeOnly(Calendar cal) {
        if (cal == null) return "";

        String time1 = "";

        int hh = cal.get(Calendar.HOUR_OF_DAY);
        int mm = cal.get(Calendar.MINUTE);
        String hh1 = hh <10 ? "0"+hh : ""+hh;
        String mm1 = mm <10 ? "0"+mm : ""+mm;
        time1 = hh1+":"+mm1;

        return time1;
    }

    /**
     * Takes a duration in seconds and shows the two largest units. For example, 3,725 gives
     * seconds 5, minutes 62, then 1 hour and 2 minutes, printed as "1" hourShort "2" minuteShort.
     * Only the final branch puts a space before its label.
     */
    public static String getPeriodTimeHistoryMoving(Long timeStart) {
        Context context = App.getInstance().getApplicationContext();
        String secondShortString = context.getResources().getString(R.string.secondShort);
        String minuteShortString = context.getResources().getString(R.string.minuteShort);
        String hourShortString = context.getResources().getString(R.string.hourShort);
        String dayShortString = context.getResources().getString(R.string.dayShort);

        Long seconds = (timeStart / 1L) % 60;
        Long minuts = timeStart / 60L;
        Long hours = 0L;
        Long days = 0L;

        // Minutes carry into hours only past 59, and hours carry into days only past 23, so each
        // unit stays within its normal range.
        if (minuts > 59) {
            hours = minuts / 60;
            minuts = minuts % 60;
        }

        if (hours > 23) {
            days = hours / 24;
            hours = hours % 24;
        }

        if (days > 0) {
            // With days present, the leftover minutes and seconds are left out.
            return days + dayShortString + hours + hourShortString;
        } else if (hours > 0) {
            return hours + hourShortString + minuts + minuteShortString;
        } else if (minuts > 0) {
            return minuts + minuteShortString + seconds + secondShortString;
        } else {
            return seconds + " " + secondShortString;
        }
    }

    public static String formatBalanceDate() {
        return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date());
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
    }

    /**
     * Same trimming and parsing as parseEventDate, but without the offset shift, so the text is
     * read as local time.
     */
    public static Date parseNotificationDate(String str) throws ParseException {
        int ind = str.indexOf(".");
        String dateEventStr  = "";

        if (ind != -1) {
            dateEventStr = str.substring(0, ind);
        }
        else {
            dateEventStr = str;
        }

        dateEventStr = dateEventStr.replace('T',' ');
        final SimpleDateFormat sdfMonthYear = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateEvent = sdfMonthYear.parse(dateEventStr);
        return dateEvent;
    }

    /**
     * Reads the text as UTC in the same way as parseEventDate, then formats it as local time with
     * seconds and the month name.
     */
    public static String formatNotificationDate(String date) throws ParseException {
        int ind = date.indexOf(".");
        String dateEventStr  = "";
        if (ind != -1) {
            dateEventStr = date.substring(0, ind);
        }
        else {
            dateEventStr = date;
        }

        dateEventStr = dateEventStr.replace('T',' ');
        final SimpleDateFormat sdfMonthYear = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateEvent = sdfMonthYear.parse(dateEventStr);

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateEvent);
        cal.add(Calendar.MILLISECOND, cal.getTimeZone().getOffset(cal.getTimeInMillis()));
        return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(cal.getTime());
    }

    public static String formatNotificationDateOnly(Calendar cal) {

        return new SimpleDateFormat("dd MMM yyyy").format(cal.getTime());
    }

    /**
     * Inverse of parseEventDate. It writes the date as UTC wall-clock text, and the millisecond
     * part is a fixed literal. A null date gives an empty string.
     */
    public static String notificationDateToString(Date date) {
        if (date == null) return "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.add(Calendar.MILLISECOND, -cal.getTimeZone().getOffset(cal.getTimeInMillis()));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.067Z'");

        final String str = sdf.format(cal.getTime());
        return str;
    }



    public static String formatNotificationInterval(Date start, Date end) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        String datePointStart = sdf.format(start);
        String datePointEnd = sdf.format(end);
        return datePointStart + " - " + datePointEnd;
    }

    /**
     * Returns the short weekday name plus the today or yesterday label, or dd/MM for other days.
     * The calendar from UiUtil.getTodayMidnight is the reference for today.
     */
    public static  String getNiceDayName(Context context ,Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

        long longDate = date.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
        String dateDate = dateFormat.format(longDate);

        SimpleDateFormat dayOfWeek = new SimpleDateFormat("EE");
        String weekName = dayOfWeek.format(date);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Calendar dayPeriodCalendar = UiUtil.getTodayMidnight();

        Calendar y = Calendar.getInstance();
        y.setTime(dayPeriodCalendar.getTime());
        // Steps back one calendar day from that reference, which gives yesterday at the same time
        // of day.
        y.add(Calendar.DATE, -1);

        String dateResult = "";
        dateResult = DateHelper.compareDatesByDDMMYY(date,dayPeriodCalendar.getTime()) ? context.getString(R.string.today) : dateDate;
        // The yesterday check runs second and replaces the earlier result when it matches. The two
        // checks cannot both match, since they compare against different days.
        dateResult = DateHelper.compareDatesByDDMMYY(date,y.getTime()) ? context.getString(R.string.yesterday) : dateResult;

        weekName = weekName + ", " + dateResult;

        return weekName;
    }

    /**
     * Compares only year, month and day in the default zone. The time of day is ignored, so 00:01
     * and 23:59 on the same date match.
     */
    public static boolean compareDatesByDDMMYY(Date one, Date two) {
        Calendar calOne = Calendar.getInstance();
        calOne.setTime(one);
        int oneYear = calOne.get(Calendar.YEAR);
        int oneMonth = calOne.get(Calendar.MONTH);
        int oneDay = calOne.get(Calendar.DAY_OF_MONTH);

        Calendar calTwo = Calendar.getInstance();
        calTwo.setTime(two);
        int twoYear = calTwo.get(Calendar.YEAR);
        int twoMonth = calTwo.get(Calendar.MONTH);
        int twoDay = calTwo.get(Calendar.DAY_OF_MONTH);

        if (oneYear == twoYear
                && oneMonth == twoMonth
                && oneDay == twoDay
                ) return true; else return false;
    }

    /**
     * True only for Saturday or Sunday in the default calendar. The constants are read through the
     * instance, but they are static.
     */
    public static Boolean redColorForDate(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.get(cal.DAY_OF_WEEK) == cal.SATURDAY || cal.get(cal.DAY_OF_WEEK) == cal.SUNDAY) return true; else return false;

    }

}
