/*
 * Parcelable, cloneable pair of string id and name. The only constructor reads from a Parcel, so
 * public code builds instances through CREATOR. Setters return this for chaining.
 */
package ru.dalbeza.project1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AttributeValue implements Cloneable, Parcelable {

    /**
     * Both fields default to empty strings, not null.
     */
    private String id = "";
    private String name = "";


    @Override
    public String toString() {
        return "AttributeValue{" +
                "Id=" + id +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Reads id then name, the same order writeToParcel uses.
     */
    protected AttributeValue(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public static final Creator<AttributeValue> CREATOR = new Creator<AttributeValue>() {
        @Override
        public AttributeValue createFromParcel(Parcel in) {
            return new AttributeValue(in);
        }

        @Override
        public AttributeValue[] newArray(int size) {
            return new AttributeValue[size];
        }
    };

    public String getId() {
        return id;
    }

    public AttributeValue setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public AttributeValue setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The field copies repeat what super.clone already does; both fields are immutable strings.
     */
    public AttributeValue clone() throws CloneNotSupportedException {
        AttributeValue attr = (AttributeValue) super.clone();
        attr.id = this.id;
        attr.name = this.name;
        return attr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

}
