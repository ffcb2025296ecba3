/*
 * One named vehicle permission with an id, numeric code and allow flag.
 */
package ru.dalbeza.project1.models;

public class VehicleRight {
    public int id;
    public int code;
    public String right;
    public Boolean allow;
}
