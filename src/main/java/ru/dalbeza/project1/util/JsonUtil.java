package ru.dalbeza.project1.util;

import org.json.JSONObject;

/**
 * Helpers for org.json answers of the server.
 */
public class JsonUtil {

    /**
     * True when the key is present with a value that is neither JSON null nor an empty string.
     */
    public static boolean hasValue(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return false;
        }
        return !StringUtil.isNullOrEmpty(jsonObject.optString(key));
    }
}
