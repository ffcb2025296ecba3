/*
 * Tracks one day's history loading: requested and received flags, a run value starting at 0, and
 * payment, drain and refuel flags.
 */
package ru.dalbeza.project1.models;

import java.util.Date;

public class HistoryOneDayLoadedArray {
    public Date date;
    public boolean requested;
    public boolean received;
    public int run;

    public boolean arePayments;
    public boolean areDrains;
    public boolean areRefuels;

    public HistoryOneDayLoadedArray (Date date) {
        this.date = date;
        run = 0;
        requested = false;
        received = false;
    }
}
