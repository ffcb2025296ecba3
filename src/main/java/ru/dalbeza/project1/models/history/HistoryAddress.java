/*
 * Pairs a log timestamp with the address text looked up for that moment in a history.
 */
package ru.dalbeza.project1.models.history;

public class HistoryAddress {
    public long logTime;
    public String address;

    public HistoryAddress( long logTime, String address) {
        this.logTime = logTime;
        this.address = address;
    }
}
