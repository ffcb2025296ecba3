/*
 * Gson-mapped model of one account entry: its id, name and login, the vehicles it can reach and
 * its phone entries. Each vehicle entry carries an isMLP flag, a vehicle id and a list of named
 * rights, each with a numeric id and an allow flag. The nested classes are plain field holders
 * keyed by the serialized JSON names, and toString prints every field, including nested lists, for
 * logging.
 */
package ru.dalbeza.project1.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccessesVehicle {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("login")
    private String login;

    /**
     * Starts as an empty list, so after Gson parses JSON that lacks the "vehicles" key the getter
     * returns an empty list rather than null.
     */
    @SerializedName("vehicles")
    private List<AccessesVehicleRights> accessesVehicleRightses = new ArrayList<>();
    /**
     * Starts empty for the same reason as the vehicles list when "phones" is absent.
     */
    @SerializedName("phones")
    private List<PhoneVehicle> phoneVehicles = new ArrayList<>();

    @Override
    public String toString() {
        return "AccessesVehicle{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", login='" + login + '\'' +
                ", accessesVehicleRightses=" + accessesVehicleRightses +
                ", phoneVehicles=" + phoneVehicles +
                '}';
    }

    /**
     * One named right on a vehicle; right_id and right identify it and allow says whether it is
     * granted.
     */
    public static class VehicleRights {
        @SerializedName("right_id")
        private int right_id;
        @SerializedName("right")
        private String right;
        @SerializedName("allow")
        private boolean allow;

        @Override
        public String toString() {
            return "VehicleRights{" +
                    "right_id=" + right_id +
                    ", right='" + right + '\'' +
                    ", allow=" + allow +
                    '}';
        }

        public void setAllow(boolean allow) {
            this.allow = allow;
        }

        public void setRight(String right) {
            this.right = right;
        }

        public void setRight_id(int right_id) {
            this.right_id = right_id;
        }

        public String getRight() {
            return right;
        }

        public int getRight_id() {
            return right_id;
        }

        public boolean isAllow() {
            return allow;
        }
    }

    /**
     * One phone entry as a pair of type and value strings.
     */
    public static class PhoneVehicle {
        @SerializedName("type")
        private String type;
        @SerializedName("value")
        private String value;

        @Override
        public String toString() {
            return "PhoneVehicle{" +
                    "type='" + type + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Rights held for one vehicle id, plus the isMLP flag read from the JSON key of that name.
     */
    public static class AccessesVehicleRights {

        @SerializedName("isMLP")
        private boolean isMLP;

        @SerializedName("id")
        private int id;

        /**
         * Empty by default, so a vehicle with no "rights" key yields an empty list.
         */
        @SerializedName("rights")
        private List<VehicleRights> vehicleRightses = new ArrayList<>();

        @Override
        public String toString() {
            return "AccessesVehicleRights{" +
                    "isMLP=" + isMLP +
                    ", id=" + id +
                    ", vehicleRightses=" + vehicleRightses +
                    '}';
        }

        public void setMLP(boolean isMLP) {
            this.isMLP = isMLP;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Accepts only an ArrayList although the field is typed as List.
         */
        public void setVehicleRightses(ArrayList<VehicleRights> vehicleRightses) {
            this.vehicleRightses = vehicleRightses;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns the stored list itself, so changes made through it change this object.
         */
        public List<VehicleRights> getVehicleRightses() {
            return vehicleRightses;
        }

        public boolean isMLP() {
            return isMLP;
        }
    }

    /**
     * Replaces the whole list; a null argument makes the getter return null.
     */
    public void setAccessesVehicleRightses(ArrayList<AccessesVehicleRights> accessesVehicleRightses) {
        this.accessesVehicleRightses = accessesVehicleRightses;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneVehicles(ArrayList<PhoneVehicle> phoneVehicles) {
        this.phoneVehicles = phoneVehicles;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<AccessesVehicleRights> getAccessesVehicleRightses() {
        return accessesVehicleRightses;
    }

    public int getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public List<PhoneVehicle> getPhoneVehicles() {
        return phoneVehicles;
    }
}
