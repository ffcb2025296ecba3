package ru.dalbeza.project1.models.cmsv6;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One recorded video file found on the DVR by a file search. The fields come from the search's
 * semicolon-separated record; begin and end times are seconds since the start of the day.
 */
public class RecordFile {

    /**
     * The raw search record and its length, handed back to the library for playback and download.
     */
    private byte[] orginalFile;
    private int orginalLen;
    private String fileInfo;
    private String devIdno;
    private String name;
    private int year;
    private int month;
    private int day;
    private int beginTime;
    private int endTime;
    private int chn;
    private int fileLength;
    private int fileType;
    private int location;
    private int svrId;
    private int chnMask;
    private int alarmInfo;
    private int fileOffset;
    private boolean recording;
    private boolean stream;
    private boolean isPlaying;

    public void setOrginalFileInfo(byte[] orginalFile, int orginalLen) {
        this.orginalFile = orginalFile;
        this.orginalLen = orginalLen;
    }

    public byte[] getOrginalFile() {
        return orginalFile;
    }

    public int getOrginalLen() {
        return orginalLen;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setDevIdno(String devIdno) {
        this.devIdno = devIdno;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * 1-based, January is 1.
     */
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /**
     * Zero-based camera channel.
     */
    public int getChn() {
        return chn;
    }

    public void setChn(int chn) {
        this.chn = chn;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setSvrId(int svrId) {
        this.svrId = svrId;
    }

    public void setChnMask(int chnMask) {
        this.chnMask = chnMask;
    }

    public void setAlarmInfo(int alarmInfo) {
        this.alarmInfo = alarmInfo;
    }

    public void setFileOffset(int fileOffset) {
        this.fileOffset = fileOffset;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean getIsPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    /**
     * The begin time as "HH:mm:ss".
     */
    public String getBeginTimeAsString() {
        return secondsToString(beginTime, ":");
    }

    /**
     * The recording day as "yyyy-MM-dd"; download paths and file names are built from it.
     */
    public String getFileDate() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Begin and end time as "HHmmss-HHmmss", for download file names.
     */
    public String getFileTimeEx() {
        return secondsToString(beginTime, "") + "-" + secondsToString(endTime, "");
    }

    /**
     * The recording day at local midnight.
     */
    public Date getFileDateAsDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    private static String secondsToString(int seconds, String separator) {
        return String.format(Locale.US, "%02d%s%02d%s%02d",
                seconds / 3600, separator, (seconds % 3600) / 60, separator, seconds % 60);
    }
}
