package ru.dalbeza.project1.models.history;

import android.content.Context;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.util.DateHelper;

/**
 * Refuel or drain interval from fuel-sensor records, with display strings built once in the
 * constructor.
 */
public class HistoryRefuelDrain {

    public float volume;

    private long logTime;            // время точки в unixtime

    private String timeString;        // время точки
    private String durString;         // интервал заправки/сливкани
    private String valueString;       // объем заправки/слива и наименование параметра

    private long closestTime;         // ообщаем сюда время точки в треке, которое наиболее близко по времени к текущему количеству заправок
                                      // используется в вызывающем методе и финт для того, чтобы в адаптере отображать временную метку слева от точки
                                      // с максимально приближенным временем логирования
    private int pointId;              // сюда помещаем ИД точки, к которой привязываемся, так же как в closestTime


    public HistoryRefuelDrain(HistoryMovingVehicleV2.RefuelSensorsLogMovingVehicleV2 refuelSensorsLog, Context context) {
        HistoryMovingVehicleV2.LogRecordsSensorsLogMovingVehicleV2 fromRecord = refuelSensorsLog.getFrom();
        HistoryMovingVehicleV2.LogRecordsSensorsLogMovingVehicleV2 toRecord = refuelSensorsLog.getTo();

        long fromLogTime = fromRecord.getLogTime();
        long toLogTime = toRecord.getLogTime();

        // The interval is anchored at its start record.
        this.logTime = fromLogTime;
        this.timeString = DateHelper.formatPointTime(fromRecord.getLogTime());
        // Duration in seconds, from the start record to the end record.
        this.durString = DateHelper.getHistoryLocalizedInterval((int)(toLogTime - this.logTime)); // использование (int) может быть не вполне корректным
        // Truncates toward zero: 12.7 l is shown as "12". volume keeps the fraction.
        this.valueString = (int)(toRecord.getValue() - fromRecord.getValue()) + " "  + context.getString(R.string.liters); // тут заправки/сливы считаем в целых числах

        // Sign follows the sensor change: end value minus start value.
        this.volume = (toRecord.getValue() - fromRecord.getValue());

        // -1 marks "no point bound yet".
        this.closestTime = -1;
        this.pointId = -1;
    }

    public String getTimeString() {
        // Formatted from logTime on each call; the stored timeString is not read.
        return DateHelper.formatPointTime(this.logTime);
    }

    public String getHHMMString() {
        return DateHelper.formatHHMMTime(this.logTime);
    }

    public void setClosestTimeAndPointId(long ct, int ptId) {
        // Same nearest-point rule as HistoryEvent. Strict < keeps the earlier point on a tie.
        if (logTimeInsideEventTime(ct)) {
            setClosestTime(ct);
            setPointId(ptId);
        }
    }

    private boolean logTimeInsideEventTime(long lt) {
        return Math.abs(lt - getLogTime()) < Math.abs(getClosestTime() - getLogTime());
    }

    public long getClosestTime() {
        return this.closestTime;
    }

    public String getDurString() {
        return this.durString;
    }

    public long getLogTime() {
        return this.logTime;
    }

    public int getPointId() {
        return this.pointId;
    }

    public String getValueString() {
        return this.valueString;
    }

    public void setClosestTime(long ct) {
        closestTime = ct;
    }

    public void setPointId(int i) {
        this.pointId = i;
    }

}
