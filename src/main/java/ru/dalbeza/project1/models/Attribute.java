/*
 * Parcelable, cloneable model of one vehicle attribute: owning vehicle id, name, value, editable
 * flag and type string, plus a user-facing name and value. Setters return this so calls can be
 * chained. Parcelling writes and reads five fields in one fixed order; the user-facing name and
 * value are not written, so an instance rebuilt from a Parcel has them null.
 */
package ru.dalbeza.project1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Attribute implements Cloneable, Parcelable {

    /**
     * -1 marks an attribute not yet tied to a vehicle.
     */
    private int vehicleId = -1;
    private String name = "";
    private String value = "";
    private boolean editable = false;
    private String type = "";
    /**
     * Unlike the other strings these two have no default and stay null until set.
     */
    private String userFriendlyName;
    private String userFriendlyValue;


    @Override
    public String toString() {
        return "Attribute{" +
                "vehicleId=" + vehicleId +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", editable=" + editable +
                ", type='" + type + '\'' +
                ", userFriendlyName='" + userFriendlyName + '\'' +
                ", userFriendlyValue='" + userFriendlyValue + '\'' +
                '}';
    }

    /**
     * Fixed set of attribute kinds; the type field is a plain String, not this enum.
     */
    public static enum AttributeType {
        Name,
        DeviceId,
        TrackerType,
        Phone,
        Password,
        ApnName,
        ApnUser,
        ApnPassword,
        Image,
        VehicleKind,
        FuelType,
        FuelTankVolume,
        FuelSpentStandart,
        FuelSpentStandartMH,
        FuelTankGasVolume,
        FuelSpentStandartGas,
        MaxAllowedSpeed,
        Notes

    }

    public Attribute() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them: int, string, string, byte,
     * string. Changing either side alone shifts every later read.
     */
    protected Attribute(Parcel in) {
        vehicleId = in.readInt();
        name = in.readString();
        value = in.readString();
        // The flag travels as a byte, so any non-zero value reads back as true.
        editable = in.readByte() != 0;
        type = in.readString();
    }

    /**
     * Required by Parcelable so the platform can rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel in) {
            return new Attribute(in);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };

    public String getName() {
        return name;
    }

    /**
     * Returns this so setters can be chained, for example new Attribute().setName(n).setValue(v).
     */
    public Attribute setName(String name) {
        this.name = name;
        return this;
    }



    public boolean isEditable() {
        return editable;
    }


    public String getType() {
        return type;
    }


    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    public Attribute setUserFriendlyName(String userFriendlyName) {
        this.userFriendlyName = userFriendlyName;
        return this;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public Attribute setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
        return this;
    }

    public String getUserFriendlyValue() {
        return userFriendlyValue;
    }

    public Attribute setUserFriendlyValue(String userFriendlyValue) {
        this.userFriendlyValue = userFriendlyValue;
        return this;
    }

    /**
     * super.clone already makes a shallow field copy; the explicit assignments repeat it. All
     * fields are immutable strings or primitives, so the copy shares nothing mutable. Because the
     * class implements Cloneable, super.clone does not throw here.
     */
    public Attribute clone() throws CloneNotSupportedException {
        Attribute attr = (Attribute) super.clone();
        attr.vehicleId = this.vehicleId;
        attr.name = this.name;
        attr.value = this.value;
        attr.editable = this.editable;
        attr.type = this.type;
        attr.userFriendlyName = this.userFriendlyName;
        attr.userFriendlyValue = this.userFriendlyValue;
        return attr;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vehicleId);
        dest.writeString(name);
        dest.writeString(value);
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeString(type);
    }

    public String getValue() {
        return value;
    }

    public Attribute setValue(String value) {
        this.value = value;
        return this;
    }
}
