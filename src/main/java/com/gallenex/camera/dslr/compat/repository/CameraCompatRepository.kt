/*
 * Loads a PTP camera compatibility database and answers lookups against it. There are three
 * sources: an OTA JSON file in internal storage, a bundled asset, and a small table built in code.
 * The OTA file is used only if its version string compares greater than the bundled one. A single
 * shared instance is created lazily through getInstance. That instance holds the current
 * PtpDatabase, and updateDatabase can replace it at runtime. Every lookup reads that field, so the
 * lookups are getConfig, the property-code methods and the value-mapping methods. Vendor and
 * property names are lowercased and matched against fixed alias lists.
 */
package com.gallenex.camera.dslr.compat.repository

import android.content.Context
import android.util.Log
import com.gallenex.camera.dslr.compat.model.PtpDatabase
import com.gallenex.camera.dslr.compat.model.Quirk
import com.gallenex.camera.dslr.compat.model.ValueEntry
import com.gallenex.camera.dslr.compat.model.VendorConfig
import com.gallenex.camera.dslr.compat.model.VendorMappings
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * Repository for camera compatibility data.
 *
 * Features:
 * - Singleton pattern with double-checked locking
 * - Loads bundled asset as default
 * - Supports OTA updates to internal storage
 * - Graceful fallback for unknown cameras
 */
class CameraCompatRepository private constructor(
    private var database: PtpDatabase,
    private val context: Context?
) {
    /**
     * The constants, the JSON parser and the shared instance live here, so every caller shares one
     * loaded database.
     */
    companion object {
        private const val TAG = "CameraCompatRepository"
        private const val ASSET_FILE = "ptp-compat.json"
        private const val OTA_FILE = "ptp-compat-ota.json"

        /**
         * Volatile makes a fully constructed instance written inside the lock visible to threads
         * that read it without taking the lock in getInstance.
         */
        @Volatile
        private var instance: CameraCompatRepository? = null

        /**
         * With ignoreUnknownKeys, a database file that has extra fields still decodes instead of
         * throwing.
         */
        private val json = Json {
            ignoreUnknownKeys = true
        }

        /**
         * The first null check skips locking once the instance exists. The second check inside
         * synchronized stops two threads that both saw null from each loading the database.
         */
        fun getInstance(context: Context): CameraCompatRepository {
            return instance ?: synchronized(this) {
                // The application context is kept, so a caller's Activity is not held for the
                // life of the process.
                instance ?: loadDatabase(context.applicationContext).also { instance = it }
            }
        }

        /**
         * This never throws. Any failure in the OTA path drops through to the bundled asset, and a
         * failure there drops to the in-code fallback table.
         */
        private fun loadDatabase(context: Context): CameraCompatRepository {
            // Try OTA file first
            val otaFile = File(context.filesDir, OTA_FILE)
            // A missing OTA file skips straight to the bundled asset.
            if (otaFile.exists()) {
                try {
                    val jsonString = otaFile.readText()
                    val otaDb = json.decodeFromString<PtpDatabase>(jsonString)
                    // The bundled asset is parsed even when an OTA file exists, so that the OTA
                    // file is used only if its version is strictly greater. If the asset fails to
                    // load, the OTA file is compared with the in-code fallback table instead.
                    val currentDb = try {
                        loadBundledDatabase(context)
                    } catch (e: Exception) {
                        createFallbackDatabase()
                    }
                    // Versions are Strings, so this compares them with String.compareTo, character
                    // by character. For example, "2" > "1" selects the OTA database.
                    if (otaDb.version > currentDb.version) {
                        Log.i(TAG, "Using OTA database v${otaDb.version} (bundled: v${currentDb.version})")
                        return CameraCompatRepository(otaDb, context)
                    }
                    // When the OTA file is not newer, the code falls through and the bundled asset
                    // is parsed again below.
                    Log.d(TAG, "OTA database v${otaDb.version} not newer than bundled v${currentDb.version}")
                } catch (e: Exception) {
                    // A malformed OTA file is logged and ignored. It stays on disk and is tried
                    // again on the next load.
                    Log.w(TAG, "Failed to load OTA database, using bundled", e)
                }
            }

            // Load bundled asset
            return try {
                val database = loadBundledDatabase(context)
                Log.i(TAG, "Loaded PTP database v${database.version} (${database.source})")
                CameraCompatRepository(database, context)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load PTP database, using fallback", e)
                CameraCompatRepository(createFallbackDatabase(), context)
            }
        }

        /**
         * This throws if the asset is missing or unreadable, and also on a JSON decode error.
         * loadDatabase catches both as Exception.
         */
        @Throws(IOException::class)
        private fun loadBundledDatabase(context: Context): PtpDatabase {
            // use closes the reader even if readText throws.
            val jsonString = context.assets.open(ASSET_FILE).bufferedReader().use { it.readText() }
            val database = json.decodeFromString<PtpDatabase>(jsonString)
            // These debug lines only report whether the nested Canon EOS mappings decoded; they do
            // not change the result.
            Log.d(TAG, "Parsed database: version=${database.version}, valueMappings=${database.valueMappings != null}")
            Log.d(TAG, "Canon valueMappings: ${database.valueMappings?.canon != null}")
            Log.d(TAG, "Canon EOS valueMappings: ${database.valueMappings?.canon?.eos != null}")
            Log.d(TAG, "Canon EOS batteryLevel: ${database.valueMappings?.canon?.eos?.batteryLevel?.keys}")
            return database
        }

        /**
         * The version is "0", so any OTA or bundled version string that compares greater wins over
         * this table. No models are listed, so getConfig never marks a camera as a known model
         * here.
         */
        private fun createFallbackDatabase(): PtpDatabase {
            return PtpDatabase(
                version = "0",
                generated = "embedded",
                source = "fallback",
                vendors = mapOf(
                    "canon" to VendorConfig(
                        vendorId = "0x04A9",
                        name = "Canon",
                        defaultCommands = mapOf(
                            "openSession" to "0x1002",
                            "closeSession" to "0x1003",
                            "capture" to "0x910F"
                        ),
                        defaultQuirks = listOf("CAPTURE", "CAPTURE_PREVIEW"),
                        capabilities = listOf("CAPTURE", "RAW_TOGGLE", "ISO_CTRL"),
                        models = emptyMap()
                    ),
                    "generic" to VendorConfig(
                        vendorId = "0x0000",
                        name = "Generic PTP",
                        defaultCommands = mapOf(
                            "openSession" to "0x1002",
                            "closeSession" to "0x1003",
                            "capture" to "0x100E"
                        ),
                        defaultQuirks = emptyList(),
                        capabilities = listOf("BATTERY_LEVEL", "STORAGE_INFO"),
                        models = emptyMap()
                    )
                ),
                quirks = mapOf(
                    "CAPTURE" to "Supports remote capture",
                    "CAPTURE_PREVIEW" to "Supports live view preview",
                    "DONT_CLOSE_SESSION" to "Do not send CloseSession command"
                ),
                capabilities = mapOf(
                    "CAPTURE" to "Remote shutter release",
                    "BATTERY_LEVEL" to "Battery level reading"
                )
            )
        }
    }

    /**
     * Resolved camera configuration after merging vendor and model levels.
     */
    data class CameraConfig(
        val vendorKey: String,
        val vendorName: String,
        val modelName: String?,
        val commands: Map<String, Int>,
        val quirks: Set<Quirk>,
        val capabilities: Set<String>,
        val isKnownModel: Boolean
    )

    /**
     * Update database from OTA source.
     */
    fun updateDatabase(jsonString: String): Result<String> {
        /**
         * Any decode or write error is caught below and returned as Result.failure, with the
         * current database left in place.
         */
        return try {
            val newDb = json.decodeFromString<PtpDatabase>(jsonString)

            // An empty vendors map is rejected before the version check, so it is never saved or
            // applied.
            if (newDb.vendors.isEmpty()) {
                return Result.failure(IllegalArgumentException("Invalid database: no vendors"))
            }

            // An equal or older version is not an error. It returns success carrying the current
            // version, and nothing is written.
            if (newDb.version <= database.version) {
                Log.d(TAG, "OTA database v${newDb.version} not newer than current v${database.version}")
                return Result.success(database.version)
            }

            // Save to internal storage
            context?.let { ctx ->
                val otaFile = File(ctx.filesDir, OTA_FILE)
                // The file is written before the in-memory swap. If writing throws, the catch
                // returns failure and the old database stays active. With a null context, the
                // update is applied in memory only.
                otaFile.writeText(jsonString)
                Log.d(TAG, "Saved OTA database to ${otaFile.absolutePath}")
            }

            database = newDb
            Log.i(TAG, "Updated PTP database to v${newDb.version} (${newDb.source})")
            Result.success(newDb.version)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update database", e)
            Result.failure(e)
        }
    }

    /**
     * Check if a newer version is available.
     */
    fun needsUpdate(otaVersion: String): Boolean {
        // This uses the same String.compareTo ordering as updateDatabase, so it agrees with what
        // updateDatabase would accept.
        return otaVersion > database.version
    }

    /**
     * Get resolved camera config for a vendor/product ID pair.
     * Merges vendor defaults with model-specific quirks and capabilities.
     */
    fun getConfig(vendorId: Int, productId: Int): CameraConfig {
        // An unknown vendor ID gets the generic config rather than null.
        val vendorEntry = findVendor(vendorId)
        if (vendorEntry == null) {
            return getGenericConfig(vendorId, productId)
        }

        val (vendorKey, vendorConfig) = vendorEntry
        // Product IDs are turned into zero-padded uppercase hex to match the keys in the models
        // map. For example, 0x1A becomes "0x001A" and 0x32D1 becomes "0x32D1".
        val productIdHex = "0x${productId.toString(16).uppercase().padStart(4, '0')}"
        val modelConfig = vendorConfig.models[productIdHex]

        // Merge quirks: vendor defaults, then model
        val quirks = mutableSetOf<Quirk>()
        // A set drops duplicate quirks. Strings for which Quirk.fromString returns null are
        // skipped, so quirk names the enum does not know are dropped.
        vendorConfig.defaultQuirks.forEach { quirkStr ->
            Quirk.fromString(quirkStr)?.let { quirks.add(it) }
        }
        modelConfig?.quirks?.forEach { quirkStr ->
            Quirk.fromString(quirkStr)?.let { quirks.add(it) }
        }

        // Merge capabilities: vendor, then model
        val capabilities = mutableSetOf<String>()
        // Model capabilities are only added on top of the vendor ones; nothing is removed.
        capabilities.addAll(vendorConfig.capabilities)
        modelConfig?.capabilities?.let { capabilities.addAll(it) }

        // Commands come from the vendor's defaultCommands only. Each value has "0x" stripped and
        // is parsed as base 16, so "0x910F" gives 37135. A value that is not valid hex throws
        // NumberFormatException out of getConfig.
        val commands = mutableMapOf<String, Int>()
        vendorConfig.defaultCommands.forEach { (key, value) ->
            commands[key] = value.removePrefix("0x").toInt(16)
        }

        // isKnownModel is true only when the padded product ID has an entry in the vendor's models
        // map.
        return CameraConfig(
            vendorKey = vendorKey,
            vendorName = vendorConfig.name,
            modelName = modelConfig?.name,
            commands = commands,
            quirks = quirks,
            capabilities = capabilities,
            isKnownModel = modelConfig != null
        )
    }

    /**
     * Check if camera has a specific quirk.
     */
    fun hasQuirk(vendorId: Int, productId: Int, quirk: Quirk): Boolean {
        // This builds a full config on each call, so it costs the same as getConfig.
        return getConfig(vendorId, productId).quirks.contains(quirk)
    }

    /**
     * Get database version.
     */
    fun getVersion(): String = database.version

    /**
     * Get database source.
     */
    fun getSource(): String = database.source

    // === Property Codes ===

    /**
     * Get property code for a vendor and property name.
     */
    fun getPropertyCode(vendor: String, propertyName: String): Int? {
        // A database with no propertyCodes section, such as the fallback table, yields null for
        // every lookup.
        val codes = database.propertyCodes ?: return null
        // The vendor name is lowercased first, so "Sony" and "SONY" both match. Plain "canon"
        // selects the PowerShot table, not EOS.
        val hexCode = when (vendor.lowercase()) {
            "standard", "ptp" -> codes.standard[propertyName]
            "canon.eos", "canon_eos" -> codes.canon?.eos?.get(propertyName)
            "canon.powershot", "canon" -> codes.canon?.powershot?.get(propertyName)
            "sony" -> codes.sony[propertyName]
            "nikon" -> codes.nikon[propertyName]
            "fuji", "fujifilm" -> codes.fuji[propertyName]
            "panasonic" -> codes.panasonic[propertyName]
            "olympus" -> codes.olympus[propertyName]
            else -> null
        }
        // A code string that is not valid hex gives null, the same as a missing name.
        return hexCode?.let { parseHexCode(it) }
    }

    /**
     * Get all property codes for a vendor.
     */
    fun getPropertyCodes(vendor: String): Map<String, Int> {
        // A missing section, or a vendor not in the list, gives an empty map rather than null.
        val codes = database.propertyCodes ?: return emptyMap()
        val hexMap = when (vendor.lowercase()) {
            "standard", "ptp" -> codes.standard
            "canon.eos", "canon_eos" -> codes.canon?.eos
            "canon.powershot", "canon" -> codes.canon?.powershot
            "sony" -> codes.sony
            "nikon" -> codes.nikon
            "fuji", "fujifilm" -> codes.fuji
            "panasonic" -> codes.panasonic
            "olympus" -> codes.olympus
            else -> null
        } ?: return emptyMap()

        // Entries that fail to parse become 0 and are then filtered out. Any code that really
        // parses to zero is removed along with them.
        return hexMap.mapValues { parseHexCode(it.value) ?: 0 }
            .filter { it.value != 0 }
    }

    // === Value Mappings ===

    /**
     * Get value mappings for a vendor and property type.
     */
    fun getValueMappings(vendor: String, property: String): Map<String, ValueEntry>? {
        // The alias list here also accepts "omsystem" for the Olympus tables, which the
        // property-code methods do not.
        val mappings = database.valueMappings ?: return null
        val vendorMappings = when (vendor.lowercase()) {
            "standard", "ptp" -> mappings.standard
            "canon.eos", "canon_eos" -> mappings.canon?.eos
            "canon.powershot", "canon" -> mappings.canon?.powershot
            "sony" -> mappings.sony
            "nikon" -> mappings.nikon
            "fuji", "fujifilm" -> mappings.fuji
            "panasonic" -> mappings.panasonic
            "olympus", "omsystem" -> mappings.olympus
            else -> null
        } ?: return null

        // This returns null when the property name matches none of the known aliases.
        return getPropertyMapping(vendorMappings, property)
    }

    /**
     * Map a raw value to canonical display value.
     *
     * @param vendor Vendor key (e.g., "canon", "nikon")
     * @param property Property name (e.g., "iso", "aperture")
     * @param rawValue Raw value from camera
     * @return Mapped value entry, or null if no mapping
     */
    fun mapValue(vendor: String, property: String, rawValue: Int): ValueEntry? {
        // Lookups try three key spellings in turn, and the first hit wins. For rawValue 72, the
        // keys are "72", then "0x48", then "0x0048".
        val mappingMap = getValueMappings(vendor, property) ?: return null

        // Try decimal string first
        mappingMap[rawValue.toString()]?.let { return it }

        // Try uppercase hex with 0x prefix
        val hexKey = "0x${rawValue.toString(16).uppercase()}"
        // Values whose hex form already has four or more digits produce the same key here and in
        // the padded step.
        mappingMap[hexKey]?.let { return it }

        // Try uppercase hex padded to four digits
        val hexPadded = "0x${rawValue.toString(16).uppercase().padStart(4, '0')}"
        mappingMap[hexPadded]?.let { return it }

        // This is reached only when none of the three key spellings exists in the mapping.
        return null
    }

    /**
     * Get battery percentage from raw battery level value.
     */
    fun getBatteryPercent(vendor: String, rawValue: Int): Int? {
        // The property name "batteryLevel" resolves through the lowercased alias "batterylevel" in
        // getPropertyMapping. The result is null when no entry matches the raw value.
        return mapValue(vendor, "batteryLevel", rawValue)?.percent
    }

    /**
     * Get property mapping by name from VendorMappings.
     */
    private fun getPropertyMapping(vendorMappings: VendorMappings, property: String): Map<String, ValueEntry>? {
        // Lowercasing lets camel-case names such as "shutterSpeed" match "shutterspeed". Each
        // group of aliases points to one field of VendorMappings.
        return when (property.lowercase()) {
            "iso", "isospeed" -> vendorMappings.iso
            "aperture", "fnumber" -> vendorMappings.aperture
            "shutter", "shutterspeed" -> vendorMappings.shutterSpeed
            "wb", "whitebalance" -> vendorMappings.whiteBalance
            "ev", "expcomp", "exposurecompensation" -> vendorMappings.exposureCompensation
            "batterylevel", "battery" -> vendorMappings.batteryLevel
            "aemode", "autoexposuremode" -> vendorMappings.autoExposureMode
            "drivemode", "drive" -> vendorMappings.driveMode
            "metering", "meteringmode" -> vendorMappings.meteringMode
            "focus", "focusmode" -> vendorMappings.focusMode
            "imagequality", "quality" -> vendorMappings.imageQuality
            else -> null
        }
    }

    /**
     * This accepts a "0x" or "0X" prefix, or none. Unlike the parsing in getConfig, a bad string
     * returns null instead of throwing.
     */
    private fun parseHexCode(hex: String): Int? {
        return try {
            hex.removePrefix("0x").removePrefix("0X").toInt(16)
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * The vendor ID is formatted the same way as product IDs, so 0x4A9 becomes "0x04A9". Matching
     * ignores case, and the first matching entry in map iteration order is returned.
     */
    private fun findVendor(vendorId: Int): Pair<String, VendorConfig>? {
        val vendorHex = "0x${vendorId.toString(16).uppercase().padStart(4, '0')}"
        return database.vendors.entries
            .find { it.value.vendorId.equals(vendorHex, ignoreCase = true) }
            ?.toPair()
    }

    /**
     * The "generic" vendor entry supplies commands and capabilities when it is present. If it is
     * absent, fixed standard PTP commands are used and the capabilities set is empty. vendorName
     * is always "Generic PTP", and the IDs passed in are not used.
     */
    private fun getGenericConfig(vendorId: Int, productId: Int): CameraConfig {
        val generic = database.vendors["generic"]
        // Generic command values are parsed the same way as in getConfig, so a value that is not
        // valid hex throws.
        val commands = generic?.defaultCommands?.mapValues { it.value.removePrefix("0x").toInt(16) }
            ?: mapOf("openSession" to 0x1002, "closeSession" to 0x1003, "capture" to 0x100E)

        return CameraConfig(
            vendorKey = "generic",
            vendorName = "Generic PTP",
            modelName = null,
            commands = commands,
            quirks = emptySet(),
            capabilities = generic?.capabilities?.toSet() ?: emptySet(),
            isKnownModel = false
        )
    }
}
