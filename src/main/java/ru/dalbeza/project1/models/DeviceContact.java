/*
 * Immutable holder of a contact's id, name, phone and photo thumbnail URI string, all set once in
 * the constructor.
 */
package ru.dalbeza.project1.models;

public class DeviceContact {
    public final String id;
    public final String name;
    public final String phone;
    public final String photoThumbnailUri;

    public DeviceContact(String id, String name, String phone, String photoThumbnailUri) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.photoThumbnailUri = photoThumbnailUri;
    }
}
