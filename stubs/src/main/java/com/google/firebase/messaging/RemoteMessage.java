// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a received
// message, built from the extras of the delivery intent: "from" is the sender, and every other
// string extra, except the reserved "google.*", "gcm.*", "collapse_key" and "message_type" keys,
// is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> out = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String) || key.equals("from") || key.equals("collapse_key")
                        || key.equals("message_type") || key.startsWith("google.") || key.startsWith("gcm.")) {
                    continue;
                }
                out.put(key, (String) value);
            }
            data = Collections.unmodifiableMap(out);
        }
        return data;
    }
}
