/*
 * Declares what the tracker-setup screens call on their implementer: read and write the new
 * tracker's details (phone, kind, name, IMEI, photo, tracker type, attributes, fuel and tank
 * figures, APN settings and password), and drive navigation, progress dialogs and server requests.
 * Confirmed phone, tracker type and IMEI get their own setters and getters.
 */
package ru.dalbeza.project1.ui.fragments;

import java.util.ArrayList;
import java.util.Map;

import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.TrackerType;

public interface NewTrackerListener
{
    String getPhone();
    String getVehicleKind();
    String getName();

    String getDeviceIMEI();

    String getPhoto();

    ArrayList<TrackerType> getTrackerTypes();
    TrackerType getTrackerType();
    Map<String, Attribute> getAttributes();
    String getFuelType();
    String getTankVolume();
    String getGasTankVolume();

    String getStandard1hr();

    String getStandard100km();

    String getStandard1m3();

    String getStandard1m31km3();

    void setName(String value);
    void setPhone(String value);
    void setDeviceId(String value);
    /**
     * The confirmed phone, tracker type and IMEI have setters separate from setPhone,
     * setTrackerType and setDeviceId, and are read back through the getConfirmed methods below.
     */
    void setConfirmedPhone(String value);
    void setConfirmedTrackerType(String value);
    void setConfirmedImei(String value);
    void setTrackerType(String trackerType);
    void setVehicleKind(String vehicleKind);
    void setPhoto(String value);
    void setFuelType(String value);
    void setTankVolume(String value);
    void setGasTankVolume(String value);
    void setStandard100km(String value);
    void setStandard1hr(String value);
    void setStandard1m3(String value);
    void setStandard1m31km(String value);

    void showSmsSenderFragment();

    void reloadAttributes();
    void showMap();
    void onTrackerInstallationCompleted();
    void showProgressDialog();
    void showProgressDialog(String text);
    void hideProgressDialog();

    String getConfirmedPhone();

    String getConfirmedTrackerType();

    String getConfirmedImei();

    void popBackStack();

    void setActionBarTitle(String title);

    int getVehicleId();

    void setBaseSetupMode(boolean isBaseSetupMode);

    void requestTrackerTypesFromServer();

    void attributesAreSet();

    void showVehicleTypeList();

    /**
     * hasApnSettings is a flag; the APN name, user name and password each have their own getter
     * and setter pair below.
     */
    boolean hasApnSettings();

    String getApnName();

    void setApnName(String apnName);

    String getApnUserName();

    void setApnUserName(String apnUserName);

    String getApnUserPassword();

    void setApnUserPassword(String apnUserPassword);

    String getPassword();

    void setPassword(String password);}
