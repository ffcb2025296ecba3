/*
 * Copies the name, value, path and domain of an HttpCookie into a holder that Java serialization
 * can store. Other cookie attributes, such as max age or the secure flag, are not kept.
 */
package ru.dalbeza.project1.models;

import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableCookie implements Serializable {
    private String mName;
    private String mValue;
    private String mDomain;
    private String mPath;

    public SerializableCookie(HttpCookie cookie) {
        mName = cookie.getName();
        mValue = cookie.getValue();
        mPath = cookie.getPath();
        mDomain = cookie.getDomain();
    }

    public String getDomain() {
        return mDomain;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    public String getValue() {
        return mValue;
    }
}
