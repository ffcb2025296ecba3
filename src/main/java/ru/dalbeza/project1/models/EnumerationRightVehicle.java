/*
 * Enumerates named vehicle permissions, from vehicle and path access through editing, commands,
 * sensors and video. name() and valueOf() convert between these constants and strings.
 */
package ru.dalbeza.project1.models;

public enum EnumerationRightVehicle {
    VehicleAccess,
    PathAccess,
    EditVehicles,
    ViewControllerPhone,
    ViewControllerDeviceID,
    Immobilization,
    ChangeDeviceConfigBySMS,
    EditGroup,
    CommandAccess,
    ShareLinkAccess,
    SecurityAdministration,
    ViewingTrackerAttributes,
    EditingTrackerAttributes,
    ManageSensors,
    TrackerDataRelay,
    EstimatedTimeArrival,
    APIObjectAccess,
    VideoLive,
    VideoArchive
}
