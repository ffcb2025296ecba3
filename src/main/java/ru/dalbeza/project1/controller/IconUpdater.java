package ru.dalbeza.project1.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;

/**
 * Makes the map markers of alarmed vehicles blink by using two Timers with the same 2000 ms
 * period. The alarm timer runs at 0, 2000, 4000 ms, and so on. It gives each alarmed vehicle the
 * alert icon through the listener and records its id. The default timer runs at 1000, 3000 ms, and
 * so on, and restores the default icon for the recorded ids, so each icon alternates in 1 s
 * phases. Both timers are created together and stopped together: on unbind, on an empty vehicle
 * map, when no vehicle is alarmed, or when the listener is gone. The listener is called on the
 * timer threads.
 */
public class IconUpdater {

    public interface IconListener {

        void setSpecificMarkerIcon(Vehicle vehicle, Bitmap bitmap);

        void setDefaultMarkerIcon(Vehicle vehicle);
    }

    private IconListener mListener;

    private Resources mResources;

        /**
         * Prevents a second pair of timers. It starts as true, so runIconUpdater creates no timers
         * until stopIconUpdater or an empty map has set it to false.
         */
        private boolean isRunned = true;
        private Timer mDefaultIconTimer;
        private Timer mSpecificIconTimer;

    /**
     * Keyed by vehicle id. ConcurrentHashMap lets the timer threads iterate while updateVehicle
     * adds entries.
     */
    private Map<Integer, Vehicle> mVehicles = new ConcurrentHashMap<>();

    /**
     * Holds the ids currently showing the alert icon, waiting for the default timer to revert
     * them.
     */
    private Set<Integer> changedVehicleIcons = new HashSet<>();

    public IconUpdater(Resources resources) {
        mResources = resources;
    }

    public void bind(IconListener listener) {
        mListener = listener;

        // Starting the timers here means a listener exists before the first tick.
        runIconUpdater();
    }

    public void unbind() {
        // The timers are stopped before the listener is cleared, so a tick rarely finds it null. A
        // tick that does find it null stops the timers.
        stopIconUpdater();

        mListener = null;
    }

    public void updateVehicles(Map vehicles) {
        // The passed map becomes the working map, so later updateVehicle calls write into the
        // caller's map.
        this.mVehicles = vehicles;

        runIconUpdater();
    }

    public void updateVehicle(Vehicle vehicle) {
        if (vehicle == null) {
            return;
        }

        mVehicles.put(vehicle.id, vehicle);

        runIconUpdater();
    }

    private void runIconUpdater() {

        // With no vehicles, everything stops and the pending resets are forgotten.
        if (mVehicles == null || mVehicles.size() == 0) {
            stopIconUpdater();
            changedVehicleIcons.clear();
            this.isRunned = false;
            return;
        }

        // Already running, so new or changed vehicles are picked up by the existing timers on
        // their next tick.
        if (this.isRunned) {
            return;
        }

        this.isRunned = true;

        createDefaultMarkerTimer();
        createSpecificMarkerTimer();
    }

    private void stopIconUpdater() {

        // Reset so that a later runIconUpdater can create fresh timers.
        isRunned = false;

        if (mDefaultIconTimer != null) {
            // cancel does not interrupt a task that is already running; the field is nulled so a
            // new timer is created next time.
            mDefaultIconTimer.cancel();
            mDefaultIconTimer = null;
        }

        if (mSpecificIconTimer != null) {
            mSpecificIconTimer.cancel();
            mSpecificIconTimer = null;
        }
    }

    //************************************************Таймер для иконки***********************************************************//

        /**
     * Таймер для стандартной иконки
     */
    private void createDefaultMarkerTimer() {
        this.mDefaultIconTimer = new Timer();

        try {
            // Runs on the Timer's own thread, not the main thread. The first run is after
            // 1000 ms, half a period after the alarm timer, then every 2000 ms.
            mDefaultIconTimer.scheduleAtFixedRate(new TimerTask() {
                                                      public void run() {
                                                          setDefaultMarkerIcon();
                                                      }
                                                  }, 1000, 2000
            );
        } catch (Exception ex) {
        }
    }

        /**
     * Таймер для иконки тревоги
     */
    private void createSpecificMarkerTimer() {
        try {
            this.mSpecificIconTimer = new Timer();
            // It runs first at 0 ms, then every 2000 ms. When a tick finds no alarmed vehicle,
            // both timers stop. An alarm that starts later is only shown after updateVehicle or
            // updateVehicles restarts them.
            mSpecificIconTimer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            if (!setSpecificMarkerIcon()) {
                                stopIconUpdater();
                            }
                        }
                    }, 0, 2000
            );
        } catch (Exception ex) {
            // The failure is only logged, and no alarm timer runs.
            Log.i("IconUpdater", ex.getMessage());
        }
    }


    /**
     * Проверяет все транспортные средства на наличие сигнализации и устанавливает соответствующую иконку
     */
    synchronized private boolean setSpecificMarkerIcon() {

        boolean hasAlarm = false;
        // The loop does not stop at the first match, so every alarmed vehicle gets the alert icon
        // on each tick.
        for (Vehicle vehicle : this.mVehicles.values()) {
            if (checkAlertState(vehicle)) {
                hasAlarm = true;
            }
        }
        return hasAlarm;
    }

    /**
     * Если транспорт в тревоге - ставим иконку тревоги
     */

    private boolean checkAlertState(Vehicle vehicle) {
        if (vehicle.isAlarmed()) {

            // The bitmap is decoded again for each alarmed vehicle on every tick.
            Bitmap bitmapAlert = BitmapFactory.decodeResource(this.mResources, R.drawable.icon_alert);
            if (mListener != null) {
                mListener.setSpecificMarkerIcon(vehicle, bitmapAlert);

                // The id is recorded so the default timer knows which icons to revert.
                this.changedVehicleIcons.add(vehicle.id);
            } else {
                // With no listener left, both timers stop, but the vehicle still counts as alarmed
                // for this tick.
                stopIconUpdater();
            }

            return true;
        }

        return false;
    }

        /**Устанавливает стандартную иконку
     */

    synchronized private void setDefaultMarkerIcon() {
        for (Vehicle vehicle : this.mVehicles.values()) {

            // Only icons switched to the alert icon are reset. Removing the id means each alert is
            // reverted once until the alarm timer sets it again.
            if (this.changedVehicleIcons.contains(vehicle.id)) {
                changedVehicleIcons.remove(vehicle.id);
                if (mListener != null) {
                    mListener.setDefaultMarkerIcon(vehicle);
                } else {
                    stopIconUpdater();
                }
            }
        }
    }
}
