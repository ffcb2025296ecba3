package ru.dalbeza.project1.models.history;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalbeza.project1.util.DateHelper;

/**
 * Event from the vehicle message log, bound to the nearest track point for display.
 */
public class HistoryEvent {

    private String  timeString;
    private long    closestTime; // ообщаем сюда время точки в треке, которое наиболее близко по времени к текущему событию
                                 // используется в вызывающем методе и финт для того, чтобы в адаптере отображать временную метку слева от точки
                                 // с максимально приближенным временем логирования
    private long    logTime;     // дата записи в Unix time
    private int     pointId;     // сюда помещаем ИД точки, к которой привязываемся, так же как в closestTime

    private String text;
    private String type;

    public HistoryEvent(HistoryMovingVehicleV2.Messages evnt) throws Exception {
        // Parsed date in ms, stored as Unix seconds.
        this.logTime = DateHelper.parseEventDate(evnt.getTime()).getTime() / 1000;
        this.timeString = DateHelper.formatPointTime(this.logTime);
        this.text = evnt.getBody();
        // -1 marks "no point bound yet".
        this.closestTime = -1;
        this.pointId = -1;
        // Type is the message body, so type filters compare body text.
        this.type = evnt.getBody();
    }

    public String getHHMMString() {
        SimpleDateFormat loctimeFormat = new SimpleDateFormat("HH:mm");
        // Seconds back to ms. Uses the device's default time zone.
        return loctimeFormat.format(new Date(this.logTime * 1000));
    }

    public String getDateTimeString() {
        SimpleDateFormat loctimeFormat = new SimpleDateFormat("dd.MM HH:mm");
        return loctimeFormat.format(new Date(this.logTime * 1000));
    }

    public void setClosestTimeAndPointId(long ct, int ptId) {
        // Called for each track point, this keeps the nearest one. With the initial -1, the
        // distance equals about logTime + 1, so any real point time beats it. On a tie the earlier
        // point stays.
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

    public long getLogTime() {
        return this.logTime;
    }

    public int getPointId() {
        return this.pointId;
    }

    public String getText() {
        return this.text;
    }

    public String getType() {
        return this.type;
    }

    public void setClosestTime(long ct) {
        this.closestTime = ct;
    }

    public void setPointId(int i) {
        this.pointId = i;
    }

}
