/*
 * Holds the settings collected for a new tracker (type, name, photo, identifiers, password, phone
 * and APN details, SMS command choices, and sets of sent and received SMS numbers) as one
 * Gson-serializable object. toJson and fromJson turn it into JSON text and back, and getCacheId
 * builds the matching storage key from a tracker number. The getters and setters read and write
 * the fields directly, with no checks or copying.
 */
package ru.dalbeza.project1.models;

import com.google.gson.Gson;

import java.util.List;
import java.util.Set;

public class NewTrackerCache {

    /**
     * String fields start as empty text rather than null, so they are never null unless a setter
     * stores null.
     */
    private String trackerType = "";

    private String deviceName = "";

    private String devicePhoto = "";

    private String deviceId = "";

    private String password = "";

    private String phoneNumber = "";

    private String apnName = "";

    private String apnUserName = "";

    private String apnUserPassword = "";

    /**
     * Starts true and changes only through setIsDefaultPassword.
     */
    private boolean isDefaultPassword = true;

    // Commands:
    private boolean smsCheckSimCheckBox = false;

    private boolean smsTrackerCheckBox = false;

    private boolean smsMobileZoneCheckBox = false;

    /**
     * Stays null until setSmsCommands is called, and Gson leaves null fields out of the JSON by
     * default.
     */
    private List<SmsCommand> smsCommands;

    /**
     * Public, and also reached through getSentSMS and setSentSMS; null until assigned.
     */
    public Set<Integer> sentSms;

    public Set<Integer> receivedSms;

    /**
     * Static, so Gson skips it and it never appears in the JSON.
     */
    private static final String TRACKER_CACHE_ID_PREFIX="tracker_cache_id_";

    public String toJson()
    {
        // Gson writes each non-static instance field under its field name, so renaming a field
        // changes the keys and stops earlier saved text from restoring that value.
        return new Gson().toJson(this);
    }

    public static NewTrackerCache fromJson(String json)
    {
        // Gson builds the object through the implicit no-arg constructor, so keys missing from the
        // json keep their initial values.
        return new Gson().fromJson(json, NewTrackerCache.class);
    }

    public static String getCacheId(int trackerId)
    {
        // For trackerId 42 this gives "tracker_cache_id_42".
        return TRACKER_CACHE_ID_PREFIX + trackerId;
    }

    public String getApnName() {
        return apnName;
    }

    public String getApnUserName() {
        return apnUserName;
    }

    public String getApnUserPassword() {
        return apnUserPassword;
    }

    /**
     * Returns the value stored by setDeviceId.
     */
    public String getDeviceIMEI() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDevicePhoto() {
        return devicePhoto;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Hands out the stored set itself, so changes made through it alter this object.
     */
    public Set<Integer> getReceivedSMSReplies() { return  receivedSms;  }

    public Set<Integer> getSentSMS() { return sentSms;  }

    public boolean getSmsCheckSimCheckBox() {
        return smsCheckSimCheckBox;
    }

    public List<SmsCommand> getSmsCommands() {
        return smsCommands;
    }

    public boolean getSmsMobileZoneCheckBox() {
        return smsMobileZoneCheckBox;
    }

    public boolean getSmsTrackerCheckBox() {
        return smsTrackerCheckBox;
    }

    public String getTrackerType() {
        return trackerType;
    }

    public boolean isDefaultPassword() {
        return isDefaultPassword;
    }

    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    public void setApnUserName(String apnUserName) {
        this.apnUserName = apnUserName;
    }

    public void setApnUserPassword(String apnUserPassword) {
        this.apnUserPassword = apnUserPassword;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDevicePhoto(String devicePhoto) {
        this.devicePhoto = devicePhoto;
    }

    public void setIsDefaultPassword(boolean defaultPassword) {
        isDefaultPassword = defaultPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Keeps the given reference without copying it.
     */
    public void setReceivedSMSReplies(Set<Integer> receivedSMSReplies) { this.receivedSms = receivedSMSReplies; }

    public void setSentSMS(Set<Integer> sentSMS) { this.sentSms = sentSMS;  }

    public void setSmsCheckSimCheckBox(boolean smsCheckSimCheckBox) {
        this.smsCheckSimCheckBox = smsCheckSimCheckBox;
    }

    public void setSmsCommands(List<SmsCommand> smsCommands) {
        this.smsCommands = smsCommands;
    }

    public void setSmsMobileZoneCheckBox(boolean smsMobileZoneCheckBox) {
        this.smsMobileZoneCheckBox = smsMobileZoneCheckBox;
    }

    public void setSmsTrackerCheckBox(boolean smsTrackerCheckBox) {
        this.smsTrackerCheckBox = smsTrackerCheckBox;
    }

    public void setTrackerType(String trackerType) {
        this.trackerType = trackerType;
    }
}
