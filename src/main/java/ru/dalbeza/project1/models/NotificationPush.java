/*
 * Reads a string-to-string map into a fixed set of display fields and falls back to defaults for
 * anything missing or empty. Each key is matched by exact name; unknown keys are ignored. "text"
 * fills the title and "description" fills the body text. The date is shifted into the device's
 * time zone.
 */
package ru.dalbeza.project1.models;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import ru.dalbeza.project1.util.DateHelper;

public class NotificationPush {

    public enum NotificationType {
        Notification,
        Alarm
    }

    private int id;
    private int          vehicleId;
    private Date         date;
    private String       title;
    private String       text;
    private NotificationType type;

    /**
     * A null map leaves every default. A non-numeric "id" or "VehicleID" makes Integer.valueOf
     * throw NumberFormatException.
     */
    public NotificationPush(Map<String, String> map) {
        id = 0;
        vehicleId = -1;
        date = new Date();
        title = "";
        text = "";
        type = NotificationType.Notification;

        if(map == null) return;

        Set<String> set = map.keySet();

        for(String key: set) {

            String value = map.get(key);

            // Null or empty values are skipped so the defaults stay in place.
            if(value == null || "".equals(value)) continue;

            if(key.equals("id")) {
                id = Integer.valueOf(value);
            }
            if(key.equals("VehicleID")) {
                vehicleId = Integer.valueOf(value);
            }
            if(key.equals("date")) {
                // Accepts a bracketed, quoted, comma-separated list as well as a single value;
                // brackets and quotes are removed and only the first element is parsed.
                String[] strs = value.replace("[", "").replace("]", "").replace("\"", "").split(",");
                if(strs.length > 0) {
                    try {
                        Date d = DateHelper.parseNotificationDate(strs[0]);
                        if(d != null) {
                            //из оффсета получим наш временной сдвиг
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(d);
                            // Adds the default time zone's offset at that instant; in a UTC+3 zone
                            // this adds 10,800,000 ms. If parsing fails, the date stays as the
                            // construction time.
                            cal.add(Calendar.MILLISECOND, cal.getTimeZone().getOffset(cal.getTimeInMillis()));
                            date = cal.getTime();
                        }
                    } catch ( ParseException ex ){
                    }
                }
            }
            if(key.equals("text")) {
                title = value;
            }
            if(key.equals("description")) {
                text = value;
            }
            // valueOf is case-sensitive, so a value such as "alarm" or any unknown name keeps the
            // Notification type.
            if(key.equals("type")) {
                try
                {
                    type = NotificationType.valueOf(value);
                }
                catch(IllegalArgumentException ex) {
                }
            }
        }


    }

    public Date getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public NotificationType getType() {
        return type;
    }

    public int getVehicleId() {
        return vehicleId;
    }

}
