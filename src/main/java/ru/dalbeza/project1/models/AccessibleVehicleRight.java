/*
 * Plain public-field holder for a vehicle right: numeric id, code string and name.
 */
package ru.dalbeza.project1.models;

public class AccessibleVehicleRight {
    public int id;
    public String code;
    public String name;
}
