/*
 * Gson-style model of a billing service: name, maximum log depth in days, a tracking-schedule flag
 * and the remaining quantities for GEO, LBS, SMS and service days.
 */
package ru.dalbeza.project1.models;

public class BillingService {

    public Integer maxLogDepthDays;
    public StatusCollection status;
    public Boolean trackingSchedule;
    public String name;

    public static class StatusItem{
        public Integer quantityLeft;

    }

    public static class StatusCollection{
        public StatusItem GEO;
        public StatusItem LBS;
        public StatusItem SMS;
        public StatusItem ServiceDays;
    }

    /**
     * Treats a missing (null) flag as false, so callers can read it without unboxing null.
     */
    public boolean getTrackingSchedule(){
        return trackingSchedule != null && trackingSchedule;
    }
}
