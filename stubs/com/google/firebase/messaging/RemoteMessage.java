// Stand-in for Firebase Cloud Messaging's message, which no registry here serves: a push's
// data entries, taken from the extras of the intent that delivered it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The string entries of the push, or null when it has none. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) {
                data.put(key, (String) extras.get(key));
            }
        }
        // Unlike Firebase's empty map, null when nothing matched.
        return data.isEmpty() ? null : data;
    }
}
