/*
 * Persists timer settings, camera settings, the full camera config and the view config as JSON
 * strings in one private SharedPreferences file, and rebuilds them on load. Each save serializes
 * the object, through a private helper or inline, and writes it in a single edit together with the
 * shared cached-at timestamp; any exception is logged and swallowed. Each load returns null when
 * its key is absent or parsing throws, and otherwise fills missing JSON fields with fixed
 * defaults. hasValidCache turns true only after both timer settings and view config have been
 * saved.
 */
package com.gallenex.app.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.gallenex.app.data.model.CameraConfig
import com.gallenex.app.data.model.CameraMode
import com.gallenex.app.data.model.CameraSettings
import com.gallenex.app.data.model.DslrCameraSettings
import com.gallenex.app.data.model.TimerSettings
import com.gallenex.app.data.model.ViewConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local cache for settings.
 * Stores the settings as JSON strings in SharedPreferences.
 */
class SettingsCache(context: Context) {

    companion object {
        private const val TAG = "SettingsCache"
        private const val PREFS_NAME = "settings_cache"

        /**
         * Each value key holds one serialized object, but KEY_CACHED_AT is written by all four
         * save methods, so it records the most recent save of any kind rather than the age of a
         * particular entry.
         */
        private const val KEY_TIMER_SETTINGS = "timer_settings"
        private const val KEY_CAMERA_SETTINGS = "camera_settings"
        private const val KEY_CAMERA_CONFIG = "camera_config"
        private const val KEY_VIEW_CONFIG = "view_config"
        private const val KEY_VIEW_ID = "view_id"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_CACHED_AT = "cached_at"
    }

    /**
     * Opened once per instance in MODE_PRIVATE; every save, load, getter and clear in this class
     * goes through this one file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ===================
    // Cache Timer Settings
    // ===================

    /**
     * Save timer settings to cache
     */
    fun saveTimerSettings(settings: TimerSettings) {
        // Serialization and editor errors are caught here, so callers get no exception and cannot
        // tell a failed save from a successful one except through the log.
        try {
            val json = timerSettingsToJson(settings)
            // The JSON string and timestamp go into one editor, so apply() stores them together;
            // apply() updates memory at once and writes to disk in the background.
            prefs.edit()
                .putString(KEY_TIMER_SETTINGS, json.toString())
                .putLong(KEY_CACHED_AT, System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Cached TimerSettings (enabled=${settings.enabled}, interval=${settings.interval})")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache TimerSettings", e)
        }
    }

    /**
     * Load timer settings from cache
     */
    fun loadTimerSettings(): TimerSettings? {
        return try {
            // An absent key returns null without logging, while a stored string that is not valid
            // JSON throws inside JSONObject and is logged by the catch below before null is
            // returned.
            val jsonString = prefs.getString(KEY_TIMER_SETTINGS, null) ?: return null
            timerSettingsFromJson(JSONObject(jsonString))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cached TimerSettings", e)
            null
        }
    }

    // ===================
    // Cache Camera Settings
    // ===================

    /**
     * Save camera settings to cache
     */
    fun saveCameraSettings(settings: CameraSettings) {
        try {
            val json = cameraSettingsToJson(settings)
            prefs.edit()
                .putString(KEY_CAMERA_SETTINGS, json.toString())
                .putLong(KEY_CACHED_AT, System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Cached CameraSettings (lens=${settings.lens})")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache CameraSettings", e)
        }
    }

    /**
     * Load camera settings from cache
     */
    fun loadCameraSettings(): CameraSettings? {
        return try {
            val jsonString = prefs.getString(KEY_CAMERA_SETTINGS, null) ?: return null
            cameraSettingsFromJson(JSONObject(jsonString))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cached CameraSettings", e)
            null
        }
    }

    // ===================
    // Cache CameraConfig (internal + dslr)
    // ===================

    /**
     * Save full camera config to cache
     */
    fun saveCameraConfig(config: CameraConfig) {
        try {
            val json = cameraConfigToJson(config)
            prefs.edit()
                .putString(KEY_CAMERA_CONFIG, json.toString())
                .putLong(KEY_CACHED_AT, System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Cached CameraConfig (mode=${config.mode}, lens=${config.internal.lens})")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache CameraConfig", e)
        }
    }

    /**
     * Load full camera config from cache
     */
    fun loadCameraConfig(): CameraConfig? {
        return try {
            val jsonString = prefs.getString(KEY_CAMERA_CONFIG, null) ?: return null
            cameraConfigFromJson(JSONObject(jsonString))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cached CameraConfig", e)
            null
        }
    }

    // ===================
    // Cache View Config
    // ===================

    /**
     * Save view config to cache
     */
    fun saveViewConfig(config: ViewConfig) {
        try {
            // Serialized inline rather than through a helper; the field names here must match the
            // optString/optBoolean keys read in loadViewConfig.
            val json = JSONObject().apply {
                put("id", config.id)
                put("name", config.name)
                put("projectId", config.projectId)
                put("userId", config.userId)
                put("capturing", config.capturing)
                put("uploadBlocked", config.uploadBlocked)
            }
            // id and userId are written twice, inside the JSON and under their own keys, so
            // getViewId and getUserId can read them without parsing the JSON.
            prefs.edit()
                .putString(KEY_VIEW_CONFIG, json.toString())
                .putString(KEY_VIEW_ID, config.id)
                .putString(KEY_USER_ID, config.userId)
                .putLong(KEY_CACHED_AT, System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Cached ViewConfig (id=${config.id}, capturing=${config.capturing})")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache ViewConfig", e)
        }
    }

    /**
     * Load view config from cache
     */
    fun loadViewConfig(): ViewConfig? {
        return try {
            val jsonString = prefs.getString(KEY_VIEW_CONFIG, null) ?: return null
            val json = JSONObject(jsonString)
            // Every field has a fallback, so a stored object missing keys still loads, with empty
            // strings and false in place of the missing values.
            ViewConfig(
                id = json.optString("id", ""),
                name = json.optString("name", ""),
                projectId = json.optString("projectId", ""),
                userId = json.optString("userId", ""),
                capturing = json.optBoolean("capturing", false),
                uploadBlocked = json.optBoolean("uploadBlocked", false)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cached ViewConfig", e)
            null
        }
    }

    /**
     * Get cached view ID
     */
    fun getViewId(): String? = prefs.getString(KEY_VIEW_ID, null)

    /**
     * Get cached user ID
     */
    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    /**
     * Get timestamp of last cache update
     */
    fun getCachedAt(): Long = prefs.getLong(KEY_CACHED_AT, 0)

    /**
     * Check if cache has valid data
     */
    fun hasValidCache(): Boolean {
        // Only checks that both keys exist, not that their JSON parses; cached camera settings or
        // camera config do not affect the result.
        return prefs.contains(KEY_TIMER_SETTINGS) && prefs.contains(KEY_VIEW_CONFIG)
    }

    /**
     * Clear all cached data
     */
    fun clear() {
        // Removes every key in this preferences file, including the standalone ids and the
        // timestamp, so getCachedAt returns 0 afterwards.
        prefs.edit().clear().apply()
        Log.d(TAG, "Cache cleared")
    }

    // ===================
    // JSON Serialization Helpers
    // ===================

    private fun timerSettingsToJson(settings: TimerSettings): JSONObject {
        return JSONObject().apply {
            put("enabled", settings.enabled)
            put("interval", settings.interval)
            // The schedule is nested as a child object; timerSettingsFromJson reads it with
            // optJSONObject("schedule") and the same field names.
            put("schedule", JSONObject().apply {
                put("enabled", settings.schedule.enabled)
                put("mode", settings.schedule.mode)
                // The day list is wrapped directly in a JSONArray; the loader reads each element
                // back with getInt.
                put("daysOfWeek", JSONArray(settings.schedule.daysOfWeek))
                put("timeRanges", JSONArray().apply {
                    settings.schedule.timeRanges.forEach { range ->
                        put(JSONObject().apply {
                            put("start", range.start)
                            put("end", range.end)
                        })
                    }
                })
                // Each daily schedule carries its own list of time ranges, encoded the same way as
                // the top-level timeRanges.
                put("dailySchedules", JSONArray().apply {
                    settings.schedule.dailySchedules.forEach { day ->
                        put(JSONObject().apply {
                            put("day", day.day)
                            put("enabled", day.enabled)
                            put("timeRanges", JSONArray().apply {
                                day.timeRanges.forEach { range ->
                                    put(JSONObject().apply {
                                        put("start", range.start)
                                        put("end", range.end)
                                    })
                                }
                            })
                        })
                    }
                })
            })
        }
    }

    private fun timerSettingsFromJson(json: JSONObject): TimerSettings {
        // A missing or non-object "schedule" entry yields null here and falls through to the
        // default Schedule() below.
        val scheduleJson = json.optJSONObject("schedule")
        val schedule = if (scheduleJson != null) {
            // Fallbacks apply per field: no daysOfWeek gives all seven values 0 to 6, no
            // timeRanges gives a single default TimeRange, and no dailySchedules gives an empty
            // list.
            TimerSettings.Schedule(
                enabled = scheduleJson.optBoolean("enabled", false),
                mode = scheduleJson.optString("mode", "basic"),
                daysOfWeek = scheduleJson.optJSONArray("daysOfWeek")?.let { arr ->
                    (0 until arr.length()).map { arr.getInt(it) }
                } ?: listOf(0, 1, 2, 3, 4, 5, 6),
                timeRanges = scheduleJson.optJSONArray("timeRanges")?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val r = arr.getJSONObject(i)
                        // A range missing either bound falls back to "00:00" or "24:00"; for
                        // example {"start":"08:00"} becomes 08:00 to 24:00.
                        TimerSettings.TimeRange(
                            start = r.optString("start", "00:00"),
                            end = r.optString("end", "24:00")
                        )
                    }
                } ?: listOf(TimerSettings.TimeRange()),
                dailySchedules = scheduleJson.optJSONArray("dailySchedules")?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val d = arr.getJSONObject(i)
                        // A day entry without "enabled" defaults to true, unlike the top-level and
                        // schedule flags, which default to false.
                        TimerSettings.DaySchedule(
                            day = d.optInt("day", 0),
                            enabled = d.optBoolean("enabled", true),
                            timeRanges = d.optJSONArray("timeRanges")?.let { rArr ->
                                (0 until rArr.length()).map { j ->
                                    val r = rArr.getJSONObject(j)
                                    TimerSettings.TimeRange(
                                        start = r.optString("start", "00:00"),
                                        end = r.optString("end", "24:00")
                                    )
                                }
                            } ?: listOf(TimerSettings.TimeRange())
                        )
                    }
                } ?: emptyList()
            )
        } else {
            TimerSettings.Schedule()
        }

        // For example a stored {"enabled":true} with no other keys loads as enabled = true,
        // interval = 300 and the default Schedule().
        return TimerSettings(
            enabled = json.optBoolean("enabled", false),
            interval = json.optInt("interval", 300),
            schedule = schedule
        )
    }

    private fun cameraSettingsToJson(settings: CameraSettings): JSONObject {
        return JSONObject().apply {
            put("lens", settings.lens)
            put("focusMode", settings.focusMode)
            // The float fields are widened to Double for JSON, and the loader narrows them back
            // with toFloat; a float such as 0.1f widens to 0.10000000149011612 and narrows back to
            // exactly 0.1f.
            put("manualFocusDistance", settings.manualFocusDistance.toDouble())
            put("evCompensation", settings.evCompensation.toDouble())
            put("hdrMode", settings.hdrMode)
            put("jpegQuality", settings.jpegQuality)
            put("rawEnabled", settings.rawEnabled)
        }
    }

    /**
     * Missing keys fall back per field, for example lens "wide", focusMode "manual", hdrMode "off"
     * and jpegQuality "good".
     */
    private fun cameraSettingsFromJson(json: JSONObject): CameraSettings {
        return CameraSettings(
            lens = json.optString("lens", "wide"),
            focusMode = json.optString("focusMode", "manual"),
            manualFocusDistance = json.optDouble("manualFocusDistance", 0.0).toFloat(),
            evCompensation = json.optDouble("evCompensation", 0.0).toFloat(),
            hdrMode = json.optString("hdrMode", "off"),
            jpegQuality = json.optString("jpegQuality", "good"),
            rawEnabled = json.optBoolean("rawEnabled", false)
        )
    }

    private fun cameraConfigToJson(config: CameraConfig): JSONObject {
        return JSONObject().apply {
            // The mode is stored as its value string and turned back into a CameraMode through
            // CameraMode.fromValue when loading.
            put("mode", config.mode.value)
            // Reuses cameraSettingsToJson, so the nested "internal" object has the same layout as
            // a standalone cached CameraSettings entry.
            put("internal", cameraSettingsToJson(config.internal))
            // Only rawEnabled of the DSLR settings is written, so it is the only DSLR field
            // restored on load.
            put("dslr", JSONObject().apply {
                put("rawEnabled", config.dslr.rawEnabled)
            })
        }
    }

    private fun cameraConfigFromJson(json: JSONObject): CameraConfig {
        // A missing "mode" key is passed to fromValue as "internal".
        val mode = CameraMode.fromValue(json.optString("mode", "internal"))
        // When "internal" is missing, CameraSettings() supplies the class's own defaults instead
        // of the per-field fallbacks in cameraSettingsFromJson.
        val internalJson = json.optJSONObject("internal")
        val dslrJson = json.optJSONObject("dslr")

        // A missing "dslr" object makes dslrJson null, so rawEnabled falls back to false through
        // the elvis operator.
        return CameraConfig(
            mode = mode,
            internal = internalJson?.let { cameraSettingsFromJson(it) } ?: CameraSettings(),
            dslr = DslrCameraSettings(
                rawEnabled = dslrJson?.optBoolean("rawEnabled", false) ?: false
            )
        )
    }
}
