package ru.dalbeza.project1.models;

/**
 * Id and name of a vehicle, as the vehicle list shows it.
 */
public class VehicleTuple {

    private final int id;
    private final String name;

    public VehicleTuple(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
