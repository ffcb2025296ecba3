/*
 * Maps a timestamp to an index in lists sorted by ascending log time, each with a binary search
 * that halves the range from left to right until it meets an equal time or the range empties. The
 * variants differ only in what they return without an exact match: -1, the first later index, the
 * last probed middle, or the nearest of the entries around it. Unsorted input gives meaningless
 * indexes, since each step picks a direction from a single comparison.
 */
package ru.dalbeza.project1.ui.view.history;

import java.util.ArrayList;

import ru.dalbeza.project1.models.HistoryMovingVehicle;
import ru.dalbeza.project1.models.HistoryMovingVehicle.GeoLogMovingVehicle;
import ru.dalbeza.project1.models.HistoryMovingVehicle.GpsLogMovingVehicle;
import ru.dalbeza.project1.models.HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle;
import ru.dalbeza.project1.models.HistoryMovingVehicle.SensorsLogMovingVehicle;

public class UtilHistoryVehicle {
    /**
     * Uses the records of the first sensor whose getNumber equals fieldname. Times outside the
     * record range clamp to the first or last index; otherwise an equal time returns its index,
     * and anything else returns left, the first later record. For example, with times [10,20,30]
     * and 25, middle 1 sets left to 2, then middle 2 sets right to 1, so the result is 2.
     */
    public static int getIndexArrayLogRecordsSensorsLogMovingVehicle(Long logTime, String fieldname, HistoryMovingVehicle historyVehicle) {
        int left = 0;
        int right;
        ArrayList<LogRecordsSensorsLogMovingVehicle> logRecords = new ArrayList<>();
        if (historyVehicle.log.sensors == null || historyVehicle.log.sensors.size() == 0) {
            return -1;
        }
        for (SensorsLogMovingVehicle sensorsLogMovingVehicle : historyVehicle.log.sensors.values()) {
            if (sensorsLogMovingVehicle.getNumber().equals(fieldname)) {
                logRecords = sensorsLogMovingVehicle.getLogRecords();
                break;
            }
        }
        // Also returns -1 for an unmatched fieldname, because logRecords starts as an empty list
        // and is replaced only on a match.
        if (logRecords.size() == 0) {
            return -1;
        }
        if (logTime < logRecords.get(0).getLogTime()) {
            return 0;
        }
        if (logTime > logRecords.get(logRecords.size() - 1).getLogTime()) {
            return logRecords.size()-1;
        }
        right = logRecords.size() - 1;
        if (logRecords != null) {
            int middle = right / 2;
            while (left <= right) {
                middle = left + (right - left) / 2;
                if (logTime < logRecords.get(middle).getLogTime()) {
                    right = middle - 1;
                } else if (logTime <= logRecords.get(middle).getLogTime()) {
                    return middle;
                } else {
                    left = middle + 1;
                }
            }
        }
        return left;
    }

    /**
     * Exact match only: returns -1 for a null or empty list or when no entry has exactly logTime.
     */
    public static int getIndexArrayLogsGeoList(Long logTime, ArrayList<GeoLogMovingVehicle> logs) {
        int left = 0;

        if (logs != null) {
            int right = logs.size() - 1;
            int middle = right / 2;
            while (left <= right) {
                middle = left + (right - left) / 2;
                if (logTime < logs.get(middle).getLogTime()) {
                    right = middle - 1;
                } else if (logTime <= logs.get(middle).getLogTime()) {
                    return middle;
                } else {
                    left = middle + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Returns an exact match, or else the last middle probed, which is always one of the two
     * entries around logTime (the last earlier or the first later). It returns -1 only for a null
     * or empty list, since middle then never leaves -1.
     */
    public static int getIndexArrayLogsGeoListReturnMiddle(Long logTime, ArrayList<GeoLogMovingVehicle> logs) {
        if (logs != null) {
            int left = 0;
            int right = logs.size() - 1;
            int middle = -1;

            while (left <= right) {
                middle = left + (right - left) / 2;
                if (logTime < logs.get(middle).getLogTime()) {
                    right = middle - 1;
                } else if (logTime <= logs.get(middle).getLogTime()) {
                    return middle;
                } else {
                    left = middle + 1;
                }
            }
            return middle;
        }
        return -1;
    }


    /**
     * Exact search over graph points by getTimePoint, returning -1 when the time is absent or the
     * list is null or empty.
     */
    public static int getIndexTimePoints(Long time, ArrayList<TimePoint> timePoints) {
        if (timePoints != null && timePoints.size()>0) {
            int left = 0;
            int right = timePoints.size() - 1;
            while (left <= right) {
                int middle = left + (right - left) / 2;
                if (time < timePoints.get(middle).getTimePoint()) {
                    right = middle - 1;
                } else if (time <= timePoints.get(middle).getTimePoint()) {
                    return middle;
                } else {
                    left = middle + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Clamps out-of-range times to the ends, then, with no exact match, compares the last probed
     * middle with its two neighbours and returns the closest; ties fall back to left.
     */
    public static int getIndexArrayLogsGpsSatteliteList(Long logTime, ArrayList<GpsLogMovingVehicle> logs) {
        int left = 0;
        int right = logs.size() - 1;

        if (logs != null && logs.size()>0) {
            if (logTime < logs.get(0).getLogTime()) {
                return 0;
            }
            if (logTime > logs.get(logs.size() - 1).getLogTime()) {
                return right;
            }
            int middle = 0;
            while (left <= right) {
                middle = left + (right - left) / 2;
                if (logTime < logs.get(middle).getLogTime()) {
                    right = middle - 1;
                } else if (logTime <= logs.get(middle).getLogTime()) {
                    return middle;
                } else {
                    left = middle + 1;
                }
            }
            left = middle;
        } else {
            return -1;
        }
        // точного совпадения нет: выбираем ближайший по времени из соседних элементов
        Long beforeTime = 0L, midTime = 0L, afTime = 0L;
        // A neighbour outside the list keeps time 0, so its distance equals the absolute value of
        // logTime. With times [10,20,30] and 24, left ends at 2; the distances are 4 to index 1, 6
        // to index 2 and 24 to the missing index 3, so 1 is returned.
        if ((left - 1) >= 0 && (left - 1) < logs.size()) {
            beforeTime = logs.get(left - 1).getLogTime();
        }
        if ((left) >= 0 && left < logs.size()) {
            midTime = logs.get((left)).getLogTime();
        }
        if ((left + 1) >= 0 && (left + 1) < logs.size()) {
            afTime = logs.get((left + 1)).getLogTime();
        }
        if (Math.abs(beforeTime - logTime) < Math.abs(midTime - logTime) && Math.abs(beforeTime - logTime) < Math.abs(afTime - logTime)) {
            return left - 1;
        } else if (Math.abs(midTime - logTime) < Math.abs(beforeTime - logTime) && Math.abs(midTime - logTime) < Math.abs(afTime - logTime)) {
            return left ;
        } else if (Math.abs(afTime - logTime) < Math.abs(beforeTime - logTime) && Math.abs(afTime - logTime) < Math.abs(midTime - logTime)) {
            return left + 1;
        } else {
            return left ;
        }
    }
}
