package ru.dalbeza.project1.models;

import java.util.ArrayList;

/**
 * A message from the server's message list (get-messages-web). The time stays the server's text,
 * which screens format with DateHelper.formatNotificationDate.
 */
public class NotificationNew {

    private int vehicleId;
    private String subject;
    private String body;
    private String time;

    public int getVehicleId() {
        return vehicleId;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    /**
     * The reply wraps the page of messages in an "items" array.
     */
    public static class NotificationListJSONWrapper {
        private ArrayList<NotificationNew> items;

        public ArrayList<NotificationNew> getItems() {
            return items;
        }
    }
}
