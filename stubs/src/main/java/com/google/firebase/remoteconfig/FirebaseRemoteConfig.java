// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig: one
// process-wide config. The "backend" is what publishValues() was last given; fetchAndActivate()
// copies it in when the minimum fetch interval has passed since the last fetch and activates it;
// getString() answers the active value, else the default, else "". Tasks come back complete.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Map<String, String> published = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private long lastFetchMillis = -1;

    private FirebaseRemoteConfig() {}

    /**
     * Needs no FirebaseApp here, whereas Firebase Remote Config's getInstance() throws until the
     * default app is initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Not in the real API: sets the values the backend serves (what the console would publish),
     * for the next fetch that reaches it.
     */
    public synchronized void publishValues(Map<String, ?> values) {
        Map<String, String> copy = new HashMap<>();
        for (Map.Entry<String, ?> e : values.entrySet()) copy.put(e.getKey(), String.valueOf(e.getValue()));
        published = copy;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            this.defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** True when the fetch activated values that differ from the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        long now = System.currentTimeMillis();
        if (lastFetchMillis < 0
                || now - lastFetchMillis >= settings.getMinimumFetchIntervalInSeconds() * 1000) {
            fetched = new HashMap<>(published);
            lastFetchMillis = now;
        }
        if (fetched == null || fetched.equals(active)) return Tasks.forResult(false);
        active = new HashMap<>(fetched);
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) return active.get(key);
        if (defaults.containsKey(key)) return defaults.get(key);
        return "";
    }

    /** Drops active, fetched and default values and the settings, as on a fresh install. */
    public synchronized Task<Void> reset() {
        fetched = null;
        active = new HashMap<>();
        defaults.clear();
        settings = new FirebaseRemoteConfigSettings.Builder().build();
        lastFetchMillis = -1;
        return Tasks.forResult(null);
    }
}
