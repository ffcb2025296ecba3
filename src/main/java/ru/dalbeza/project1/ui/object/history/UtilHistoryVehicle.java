package ru.dalbeza.project1.ui.object.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;

public class UtilHistoryVehicle {
    /**
     * Метод бинарного поиска дат в мапе колекции записей времени
     * находит индекс 0 вхождения числа в список, если значение больше
     */
    public static int getIndexArrayLogRecordsSensorsLogMovingVehicle(Long logTime, String sensorsNumber, HistoryMovingVehicleV2 historyMovingVehicle) {
        // Returns -1 when there are no sensors or the sensor has no records. Times before the
        // first record give 0 and times after the last give the last index. Otherwise the result
        // is the exact match or the first later record; for example, times 10,20,30 with a query
        // of 25 give 2. Records must be sorted ascending by time.
        if (historyMovingVehicle.logs.sensors != null && historyMovingVehicle.logs.sensors.size() != 0) {
            ArrayList<HistoryMovingVehicleV2.LogRecordsSensorsLogMovingVehicleV2> logRecordsSensorsLogMovingVehicles = new ArrayList<>();
            Collection<HistoryMovingVehicleV2.SensorsLogMovingVehicleV2> sensorsLogMovingVehicles = historyMovingVehicle.logs.sensors.values();
            Iterator it = sensorsLogMovingVehicles.iterator();
            while (it.hasNext()) {
                HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 sensorsLogMovingVehicle = (HistoryMovingVehicleV2.SensorsLogMovingVehicleV2) it.next();
                if (sensorsLogMovingVehicle.getNumber().equals(sensorsNumber)) {
                    logRecordsSensorsLogMovingVehicles = sensorsLogMovingVehicle.getLogRecords();
                    break;
                }
            }
            if (logRecordsSensorsLogMovingVehicles.size() == 0) {
                return -1;
            }
            if (logTime < logRecordsSensorsLogMovingVehicles.get(0).getLogTime())
                return 0;
            if (logTime > logRecordsSensorsLogMovingVehicles.get(logRecordsSensorsLogMovingVehicles.size() - 1).getLogTime())
                return logRecordsSensorsLogMovingVehicles.size() - 1;
            int low = 0;
            int high = logRecordsSensorsLogMovingVehicles.size() - 1;
            if (logRecordsSensorsLogMovingVehicles != null) {
                while (low <= high) {
                    int mid = low + (high - low) / 2;
                    if (logTime < logRecordsSensorsLogMovingVehicles.get(mid).getLogTime()) high = mid - 1; /* if equal return id */
                    else if (logTime > logRecordsSensorsLogMovingVehicles.get(mid).getLogTime()) low = mid + 1;
                    else return mid;
                }
            }
            return low;

        } else {
            return -1;
        }
    }

    /**
     * Метод бинарного поиска записи гео точек по времени в массиве гео точек
     * находит индекс 0 вхождения числа в список, если значение больше
     */
    public static int getIndexArrayLogsGeoList(Long logTime, ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> geoLogMovingVehicles) {
        // Exact match only; otherwise -1, including for an empty list. Sorted input is required.
        // With duplicate times any matching index may be returned.
        if (geoLogMovingVehicles != null) {
            int low = 0;
            int high = geoLogMovingVehicles.size() - 1;
            while (low <= high) {
                int mid = low + (high - low) / 2;
                if (logTime < geoLogMovingVehicles.get(mid).getLogTime()) high = mid - 1; /* if equal return id */
                else if (logTime > geoLogMovingVehicles.get(mid).getLogTime()) low = mid + 1;
                else return mid;
            }
        }
        return -1;
    }

    /**
     * Метод бинарного поиска записи гео точек по времени в массиве гео точек
     * находит индекс 0 вхождения числа в список, если значение больше
     */
    public static int getIndexArrayLogsGeoListReturnMiddle(Long logTime, ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> geoLogMovingVehicles) {
        // On a miss this returns the last probed index, which is a neighbour but not always the
        // nearest. For example, times 10,20,30 with a query of 25 give 2. An empty list gives -1.
        if (geoLogMovingVehicles != null) {
            int low = 0;
            int high = geoLogMovingVehicles.size() - 1;
            int mid = -1;
            while (low <= high) {
                mid = low + (high - low) / 2;
                if (logTime < geoLogMovingVehicles.get(mid).getLogTime()) high = mid - 1;
                else if (logTime > geoLogMovingVehicles.get(mid).getLogTime()) low = mid + 1;
                else return mid;
            }
            return mid;
        }
        return -1;
    }

    /**
     * Метод бинарного поиска записи точек графика по времени в массиве
     * точек графика
     */
    public static int getIndexTimePoints(Long logTime, ArrayList<TimePoint> points) {
        // Exact match of timePoint only; otherwise -1. Points must be sorted ascending by time.
        if (points != null && points.size()>0) {
            int low = 0;
            int high = points.size() - 1;
            while (low <= high) {
                int mid = low + (high - low) / 2;
                if (logTime < points.get(mid).getTimePoint()) high = mid - 1; /* if equal return id */
                else if (logTime > points.get(mid).getTimePoint()) low = mid + 1;
                else return mid;
            }
        }
        return -1;
    }

    /**
     * Метод бинарного поиска записи гео точек по времени в массиве данных о спутниках
     * находит индекс ближайшей по времени записи
     */
    public static int getIndexArrayLogsGpsSatteliteList(Long logTime, ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> gpsSatteliteLogMovingVehicle) {
        // Times outside the range clamp to the first or last index. On a miss, the last probed
        // index and its two neighbours are compared, and the strictly closest wins, with ties
        // going to the probed one. For example, times 10,20,30 with a query of 24 give 1.
        int low = 0;
        int high = gpsSatteliteLogMovingVehicle.size() - 1;
        int mid = 0;
        if (gpsSatteliteLogMovingVehicle != null && gpsSatteliteLogMovingVehicle.size()>0) {
            if (logTime < gpsSatteliteLogMovingVehicle.get(0).getLogTime())return 0;
            if (logTime > gpsSatteliteLogMovingVehicle.get(high).getLogTime())return high;
            while (low <= high) {
                mid = low + (high - low) / 2;
                if (logTime < gpsSatteliteLogMovingVehicle.get(mid).getLogTime()) high = mid - 1; /* if equal return id */
                else if (logTime > gpsSatteliteLogMovingVehicle.get(mid).getLogTime()) low = mid + 1;
                else return mid;
            }
            low = mid;
        } else {
            return -1;
        }
        // Neighbours outside the list keep time 0 in this comparison.
        Long unixTimePrev=0L;
        Long unixTimeMid=0L;
        Long unixTimeAfter=0L;
        if(low-1>=0&&low-1<gpsSatteliteLogMovingVehicle.size())
            unixTimePrev=gpsSatteliteLogMovingVehicle.get(low-1).getLogTime();
        if(low>=0&&low<gpsSatteliteLogMovingVehicle.size())
            unixTimeMid=gpsSatteliteLogMovingVehicle.get(low).getLogTime();
        if(low+1>=0&&low+1<gpsSatteliteLogMovingVehicle.size())
            unixTimeAfter=gpsSatteliteLogMovingVehicle.get(low+1).getLogTime();

        if(Math.abs(unixTimePrev-logTime)<Math.abs(unixTimeMid-logTime) && Math.abs(unixTimePrev-logTime)<Math.abs(unixTimeAfter-logTime))
            return low-1;
        else if(Math.abs(unixTimeMid-logTime)<Math.abs(unixTimePrev-logTime) && Math.abs(unixTimeMid-logTime)<Math.abs(unixTimeAfter-logTime))
            return low;
        else if(Math.abs(unixTimeAfter-logTime)<Math.abs(unixTimePrev-logTime) && Math.abs(unixTimeAfter-logTime)<Math.abs(unixTimeMid-logTime))
            return low+1;
        else return low;
    }

}
