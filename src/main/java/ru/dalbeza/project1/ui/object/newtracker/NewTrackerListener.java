/*
 * Contract that the activity hosting the new-tracker screens must implement. Each fragment here
 * casts its activity to it in onAttach and throws a ClassCastException otherwise. It carries the
 * tracker draft as mostly string fields, including pairs of current and confirmed values, along
 * with navigation and progress-dialog control. Fragments read state such as the vehicle id and
 * cached tracker types to build their loaders. They then write results back and move on through
 * popBackStack, reloadAttributes or onTrackerInstallationCompleted.
 */
package ru.dalbeza.project1.ui.object.newtracker;

import java.util.ArrayList;
import java.util.Map;

import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.TrackerType;

public interface NewTrackerListener {

    String getName();

    String getPhoto();

    String getTankVolume();

    String getFuelType();

    String getStandard100km();

    String getStandard1hr();

    String getStandard1m3();

    String getStandard1m31km3();

    /**
     * TrackerTypeFragment treats this list as a cache and shows it only when it has more than one
     * entry; otherwise it fetches the types from the server.
     */
    ArrayList<TrackerType> getTrackerTypes();

    String getGasTankVolume();

    String getVehicleKind();

    TrackerType getTrackerType();

    String getPhone();

    int getVehicleId();

    String getDeviceIMEI();

    String getConfirmedImei();

    /**
     * Phone number the server last accepted. PhoneFragment compares the typed phone with it and
     * sends nothing when they are equal.
     */
    String getConfirmedPhone();

    String getConfirmedTrackerType();

    void setName(String name);

    void setVehicleKind(String vehicle);

    void setTankVolume(String volume);

    void setGasTankVolume(String volume);

    void setFuelType(String type);

    void setStandard100km(String standard100km);

    void setStandard1hr(String standard1hr);

    void setStandard1m3(String standard1m3);

    void setStandard1m31km(String standard1m31km3);

    void setPhoto(String path);

    void setPassword(String password);

    String getPassword();

    String getApnName();

    String getApnUserName();

    String getApnUserPassword();

    boolean hasApnSettings();

    void setApnName(String name);

    void setApnUserName(String userName);

    void setApnUserPassword(String password);

    void setActionBarTitle(String title);

    void setTrackerType(String type);

    void setPhone(String phone);

    void setDeviceId(String id);

    void setConfirmedImei(String imei);

    void setConfirmedPhone(String phone);

    void setConfirmedTrackerType(String type);

    void onTrackerInstallationCompleted();

    void reloadAttributes();

    void requestTrackerTypesFromServer();

    void showMap();

    void popBackStack();

    void showSmsSenderFragment();

    void showVehicleTypeList();

    void setBaseSetupMode(boolean isBaseSetupMode);

    Map<String, Attribute> getAttributes();

    void showProgressDialog(String progressMessage);

    void showProgressDialog();

    void hideProgressDialog();

    void attributesAreSet();

}
