/*
 * Holds one server-side contact entry, its value, name, comment and confirmation state, exposed
 * read-only. A static helper names the cache entry for a vehicle's contact list.
 */
package ru.dalbeza.project1.models;

public class ServerContact {
    /**
     * For vehicle 7 the key is "/v/7/server_contacts"; it shares the "/v/<id>/" prefix with
     * SensorInfo's sensor key.
     */
    public static String getServerContactsCacheId(int vehicleId) {
        return "/v/" + vehicleId + "/server_contacts";
    }

    private int id;
    private String value;
    private String name;
    private String comment;
    /**
     * These four flags are independent, and the class enforces no relation between them.
     */
    private boolean isConfirmed;
    private boolean isConfirmationCodeSent;
    private boolean isRemovable;
    private boolean isConfirmable;

    @Override
    public String toString() {
        return "ServerContact{" +
                "id=" + id +
                ", value='" + value + '\'' +
                ", name='" + name + '\'' +
                ", comment='" + comment + '\'' +
                ", isConfirmed=" + isConfirmed +
                ", isConfirmationCodeSent=" + isConfirmationCodeSent +
                ", isRemovable=" + isRemovable +
                ", isConfirmable=" + isConfirmable +
                '}';
    }

    public String getComment() {
        return comment;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isConfirmable() {
        return isConfirmable;
    }

    public boolean isConfirmationCodeSent() {
        return isConfirmationCodeSent;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public boolean isRemovable() {
        return isRemovable;
    }
}
