package com.gallenex.app.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.FileProvider
import com.google.firebase.storage.FirebaseStorage
import com.gallenex.app.BuildConfig
import com.gallenex.app.data.model.MobileConfig
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Manages OTA app updates via Firebase Storage.
 *
 * Update flow:
 * 1. This manager reads otaEnabled, otaVersionCode and otaUrl from MobileConfig and compares with the current version
 * 2. If update available: download APK from Firebase Storage
 * 3. If Device Owner: silent install via PackageInstaller
 * 4. If NOT Device Owner: launch install intent (one-time dialog)
 */
class OtaUpdateManager(private val context: Context) {

    companion object {
        private const val TAG = "OtaUpdateManager"
        private const val DEFAULT_OTA_PATH = "releases/gallenex-latest.apk"
        private const val APK_FILENAME = "update.apk"
    }

    sealed class UpdateResult {
        object AlreadyUpToDate : UpdateResult()
        object NoUpdateAvailable : UpdateResult()
        object SilentInstallComplete : UpdateResult()
        object InstallStarted : UpdateResult()
        data class Error(val message: String) : UpdateResult()
        object OtaDisabled : UpdateResult()
        object DownloadFailed : UpdateResult()
    }

    /**
     * Check if this device has Device Owner privileges.
     */
    fun isDeviceOwner(): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    /**
     * Check if an update is available by comparing version codes.
     */
    fun isUpdateAvailable(config: MobileConfig): Boolean {
        if (!config.otaEnabled) return false
        if (config.otaVersionCode <= 0) return false
        // Mirrors the checks in checkAndInstallUpdate without downloading; keep the two in
        // agreement.
        return config.otaVersionCode > BuildConfig.VERSION_CODE
    }

    /**
     * Download and install the update from Firebase Storage.
     * Returns the result of the update attempt.
     */
    suspend fun checkAndInstallUpdate(config: MobileConfig): UpdateResult {
        Log.i(TAG, "Checking for OTA update...")
        Log.d(TAG, "Current version: ${BuildConfig.VERSION_CODE}, OTA version: ${config.otaVersionCode}, OTA enabled: ${config.otaEnabled}")

        // Check if OTA is enabled
        if (!config.otaEnabled) {
            Log.d(TAG, "OTA updates disabled")
            return UpdateResult.OtaDisabled
        }

        // Check if update is available
        if (config.otaVersionCode <= 0) {
            Log.d(TAG, "No OTA version configured")
            return UpdateResult.NoUpdateAvailable
        }

        // Codes equal to or lower than this build's version code never download, so a rollback
        // cannot be pushed this way.
        if (config.otaVersionCode <= BuildConfig.VERSION_CODE) {
            Log.d(TAG, "Already up to date (${BuildConfig.VERSION_CODE} >= ${config.otaVersionCode})")
            return UpdateResult.AlreadyUpToDate
        }

        Log.i(TAG, "OTA update available: ${BuildConfig.VERSION_CODE} -> ${config.otaVersionCode}")

        // Download the APK
        val apkFile = try {
            downloadApk(config)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download APK", e)
            return UpdateResult.DownloadFailed
        }

        // Install the APK
        return try {
            installApk(apkFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to install APK", e)
            // The catch in silentInstall already deletes the file; this covers dialogInstall
            // failures, such as a missing FileProvider authority.
            apkFile.delete() // Clean up on failure
            UpdateResult.Error(e.message ?: "Unknown error")
        }
    }

    /**
     * Download APK from Firebase Storage to local cache.
     */
    private suspend fun downloadApk(config: MobileConfig): File = withContext(Dispatchers.IO) {
        val apkFile = File(context.cacheDir, APK_FILENAME)

        // Clean up old APK if it exists
        if (apkFile.exists()) {
            apkFile.delete()
        }

        val storage = FirebaseStorage.getInstance()

        // Use custom path if provided, otherwise use default
        val apkPath = config.otaUrl ?: DEFAULT_OTA_PATH
        val storageRef = storage.reference.child(apkPath)

        Log.i(TAG, "Downloading APK from: $apkPath")

        // Download file
        storageRef.getFile(apkFile).await()

        Log.i(TAG, "APK downloaded: ${apkFile.length()} bytes")
        apkFile
    }

    /**
     * Install the downloaded APK.
     */
    private suspend fun installApk(apkFile: File): UpdateResult = withContext(Dispatchers.IO) {
        if (isDeviceOwner()) {
            Log.i(TAG, "Device Owner mode: attempting silent install")
            silentInstall(apkFile)
        } else {
            Log.i(TAG, "Standard mode: launching install dialog")
            dialogInstall(apkFile)
        }
    }

    /**
     * Silent install using PackageInstaller (requires Device Owner).
     */
    private fun silentInstall(apkFile: File): UpdateResult {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)

        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)

        try {
            // Write APK data to session
            session.openWrite(APK_FILENAME, 0, apkFile.length()).use { outputStream ->
                FileInputStream(apkFile).use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
                // fsync before the stream closes so every copied byte is persisted to the session
                // before commit.
                session.fsync(outputStream)
            }

            // Create intent for install result
            val intent = Intent(context, OtaInstallReceiver::class.java)
            // Using sessionId as the request code keeps each session's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite another session's extras; the mutable flag
            // lets the installer fill in status extras.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            // Commit the session - will trigger system install
            session.commit(pendingIntent.intentSender)
            session.close()

            Log.i(TAG, "Silent install session committed")
            // Commit is asynchronous: this result means the session was handed to the system, not
            // that installation finished; the outcome arrives at OtaInstallReceiver.
            return UpdateResult.SilentInstallComplete

        } catch (e: Exception) {
            // Abandon only on failure, so a partly written session is discarded rather than left
            // open; the exception is rethrown so checkAndInstallUpdate reports Error.
            session.abandon()
            throw e
        } finally {
            // Runs on every path, including success, because the bytes already sit in the session
            // once written; dialogInstall keeps its file since the installer reads it later
            // through the content URI.
            apkFile.delete()
        }
    }

    /**
     * Dialog install - launches system installer (for non-Device Owner).
     */
    private fun dialogInstall(apkFile: File): UpdateResult {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without the read grant the system installer cannot open the cache file behind the
            // URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Required because context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
        Log.i(TAG, "Install dialog launched")
        return UpdateResult.InstallStarted
    }
}
