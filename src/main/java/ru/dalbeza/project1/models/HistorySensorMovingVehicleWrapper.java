/*
 * Wraps a HistoryMovingVehicle in a response envelope with a list of message strings and a result
 * code string. All three are public fields, with plain getters and setters.
 */
package ru.dalbeza.project1.models;

import java.util.ArrayList;

public class HistorySensorMovingVehicleWrapper {


    public ArrayList<String> messages;

    public String resCode;

    public HistoryMovingVehicle value;

    /**
     * Stores the given references as they are, so any null argument stays null.
     */
    public HistorySensorMovingVehicleWrapper(ArrayList<String> messages, String resCode, HistoryMovingVehicle value) {
        this.messages = messages;
        this.resCode = resCode;
        this.value = value;
    }

    /**
     * Starts messages as an empty list and value as a new HistoryMovingVehicle so callers can use
     * both at once. resCode stays null until it is set.
     */
    public HistorySensorMovingVehicleWrapper() {
        this.messages = new ArrayList<>();
        this.value = new HistoryMovingVehicle();
    }

    @Override
    public String toString() {
        return "HistorySensorMovingVehicleWrapper{" +
                "messages='" + messages + '\'' +
                ", resCode='" + resCode + '\'' +
                ", value=" + value +
                '}';
    }

    public ArrayList<String> getMessages() {
        return messages;
    }

    public String getResCode() {
        return resCode;
    }

    public HistoryMovingVehicle getValue() {
        return value;
    }

    public void setMessages(ArrayList<String> messages) {
        this.messages = messages;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public void setValue(HistoryMovingVehicle value) {
        this.value = value;
    }
}
