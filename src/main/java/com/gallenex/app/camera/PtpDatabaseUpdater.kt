/*
 * Pulls a PTP quirks database version string and its JSON from Firebase Remote Config, and hands
 * the JSON to CameraCompatRepository when the repository says that version is needed. Init sets a
 * 12-hour fetch throttle and empty defaults. checkForUpdates fetches and activates, reads both
 * keys, asks the repository, and applies. forceUpdate resets the config first and then runs the
 * same check. Every outcome is returned as a Result holding an UpdateResult, and caught exceptions
 * become failures instead of being thrown.
 */
package com.gallenex.app.camera

import android.content.Context
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.gallenex.camera.dslr.compat.repository.CameraCompatRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Checks for PTP camera database updates via Firebase Remote Config.
 *
 * Firebase Remote Config keys:
 * - "ptp_compat_version": String version identifier
 * - "ptp_compat_database": String JSON content of the PTP quirks database
 */
@Singleton
class PtpDatabaseUpdater @Inject constructor(
    private val context: Context
) {
    /**
     * Shared default-app instance, so the settings and defaults set in init apply to it.
     */
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    companion object {
        private const val TAG = "PtpDatabaseUpdater"
        private const val KEY_VERSION = "ptp_compat_version"
        private const val KEY_DATABASE = "ptp_compat_database"
        /** Minimum fetch interval in seconds (12 hours). */
        private const val MIN_FETCH_INTERVAL_SECONDS = 43200L
    }

    init {
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(MIN_FETCH_INTERVAL_SECONDS)
            .build()
        remoteConfig.setConfigSettingsAsync(settings)
        // Empty defaults mean that, before any successful fetch, both keys read back as empty
        // strings, which checkForUpdates treats as nothing to apply.
        remoteConfig.setDefaultsAsync(mapOf(
            KEY_VERSION to "",
            KEY_DATABASE to ""
        ))
    }

    /**
     * Fetch the latest PTP database from Firebase Remote Config.
     * If a newer version is available, parse and apply it.
     *
     * @return [UpdateResult] indicating what happened.
     */
    suspend fun checkForUpdates(): Result<UpdateResult> = withContext(Dispatchers.IO) {
        try {
            // The returned flag is only logged. Within the 12-hour interval the fetch can be
            // served from cache, so the values read below may come from an earlier activation.
            val fetched = remoteConfig.fetchAndActivate().await()
            Log.d(TAG, "Remote Config fetch: $fetched")

            val remoteVersion = remoteConfig.getString(KEY_VERSION)
            val remoteDatabase = remoteConfig.getString(KEY_DATABASE)

            // An empty version returns NoUpdateAvailable before the repository is opened.
            if (remoteVersion.isEmpty()) {
                Log.d(TAG, "No PTP database version in Remote Config")
                return@withContext Result.success(UpdateResult.NoUpdateAvailable)
            }

            val repo = CameraCompatRepository.getInstance(context)
            // Captured before updateDatabase runs, so that Updated can report the old version.
            val currentVersion = repo.getVersion()

            if (repo.needsUpdate(remoteVersion)) {
                // A version that needs applying but has no JSON is a failure, and nothing is
                // written to the repository.
                if (remoteDatabase.isEmpty()) {
                    Log.w(TAG, "Remote Config has version $remoteVersion but no database JSON")
                    return@withContext Result.failure(
                        IllegalStateException("Missing database JSON")
                    )
                }

                Log.i(TAG, "Updating PTP database from v$currentVersion to v$remoteVersion")

                val updateResult = repo.updateDatabase(remoteDatabase)
                // The fold is the value of this branch. Updated takes the version returned by the
                // repository, not remoteVersion.
                updateResult.fold(
                    onSuccess = { newVersion ->
                        Log.i(TAG, "PTP database updated to v$newVersion")
                        Result.success(UpdateResult.Updated(currentVersion, newVersion))
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to apply PTP database update", error)
                        Result.failure(error)
                    }
                )
            } else {
                Log.d(TAG, "PTP database up to date (current: $currentVersion, remote: $remoteVersion)")
                Result.success(UpdateResult.AlreadyUpToDate(currentVersion))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to check for PTP database updates", e)
            Result.failure(e)
        }
    }

    /**
     * Reset the Remote Config state, then check for updates again.
     */
    suspend fun forceUpdate(): Result<UpdateResult> = withContext(Dispatchers.IO) {
        try {
            // Reset the config so the next fetch starts from a clean state
            remoteConfig.reset().await()
            // checkForUpdates already turns its own errors into a Result, so this catch mainly
            // covers a failing reset.
            checkForUpdates()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to force PTP database update", e)
            Result.failure(e)
        }
    }

    /**
     * Failures are not variants here; they arrive as Result.failure.
     */
    sealed class UpdateResult {
        object NoUpdateAvailable : UpdateResult()
        data class AlreadyUpToDate(val version: String) : UpdateResult()
        data class Updated(val fromVersion: String, val toVersion: String) : UpdateResult()
    }
}
