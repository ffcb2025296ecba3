// Stand-in for Firebase RemoteMessage: a push as delivered to FirebaseMessagingService.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;

    /** The push's fields as the intent extras carry them (a test makes one this way). */
    public RemoteMessage(Bundle extras) {
        this.extras = new Bundle(extras);
    }

    /** The data payload: every string field except the transport's own ("google.*", "gcm.*", from, ...). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }
}
