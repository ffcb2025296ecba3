/*
 * Describes one day of a vehicle's run: the date, the run value, and flags for refuels, payments
 * and drains that day. The inner wrapper pairs a result code and text with a list of these days.
 */
package ru.dalbeza.project1.models;

import java.util.ArrayList;

public class VehicleDayRun {
    public String date;
    public int run;
    public boolean isRefuels;
    public boolean isPayments;
    public boolean isDrains;

    /**
     * Non-static inner class, so creating one needs an enclosing VehicleDayRun instance.
     */
    public class VehicleDayRunJSONWrapper {

        private String result;
        private String resultText;
        private ArrayList<VehicleDayRun> object;

        public String getResult() {
            return result;
        }

        public String getResultText() {
            return resultText;
        }

        public ArrayList<VehicleDayRun> getObject() {
            return object;
        }
    }
}
