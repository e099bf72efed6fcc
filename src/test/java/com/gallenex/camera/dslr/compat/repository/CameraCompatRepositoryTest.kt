package com.gallenex.camera.dslr.compat.repository

import android.app.Activity
import com.gallenex.camera.dslr.compat.PropertyResolver
import com.gallenex.camera.dslr.compat.ValueMapper
import com.gallenex.camera.dslr.compat.model.Quirk
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraCompatRepositoryTest {

    /**
     * The Application context, which the singleton test expects to find kept in place of an
     * Activity.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A database newer than the bundled one, with one Canon model that has its own quirk. */
    private val newerDb = """
        {"version": "2099.01.01", "generated": "2099-01-01", "source": "ota",
         "vendors": {"canon": {"vendorId": "0x04A9", "name": "Canon",
           "defaultCommands": {"capture": "0x910F"}, "defaultQuirks": ["CAPTURE"],
           "capabilities": ["CAPTURE"],
           "models": {"0x3250": {"name": "EOS 6D", "quirks": ["DONT_CLOSE_SESSION"]}}}},
         "quirks": {}, "capabilities": {}}
    """.trimIndent()

    @Before
    fun bundledOnly() {
        // updateDatabase persists this file and the next start loads it, so it is removed to keep
        // one test's OTA data from reaching the next.
        File(app.filesDir, "ptp-compat-ota.json").delete()
        freshRepository()
    }

    /** The repository is a process-wide singleton; this makes the next getInstance load anew. */
    private fun freshRepository() {
        // The field must keep the name "instance"; renaming it makes every test fail here with
        // NoSuchFieldException.
        CameraCompatRepository::class.java.getDeclaredField("instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun modelQuirks_areFoundByVendorAndProductId() {
        val repo = CameraCompatRepository.getInstance(app)
        repo.updateDatabase(newerDb).getOrThrow()

        val known = repo.getConfig(0x04A9, 0x3250)
        assertEquals("EOS 6D", known.modelName)
        assertEquals(setOf(Quirk.CAPTURE, Quirk.DONT_CLOSE_SESSION), known.quirks)

        // An unknown product id of a known vendor still gets the vendor's defaultQuirks.
        val other = repo.getConfig(0x04A9, 0x1234)
        assertFalse(other.isKnownModel)
        assertEquals(setOf(Quirk.CAPTURE), other.quirks)
    }

    @Test
    fun newerOtaDatabase_replacesBundledOne_andIsLoadedOnNextStart() {
        val repo = CameraCompatRepository.getInstance(app)
        assertEquals("bundled", repo.getSource())
        assertTrue(repo.needsUpdate("2099.01.01"))

        assertEquals("2099.01.01", repo.updateDatabase(newerDb).getOrThrow())
        assertEquals("2099.01.01", repo.getVersion())

        // Dropping the singleton stands in for a restart, so the source can only be "ota" if the
        // saved file is read back.
        freshRepository()
        assertEquals("ota", CameraCompatRepository.getInstance(app).getSource())
    }

    @Test
    fun activityPassedToGetInstance_isNotKeptByTheSingleton() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        val repo = CameraCompatRepository.getInstance(activity)

        // Reads the private field "context"; it must hold the Application so the singleton does
        // not outlive the Activity.
        val kept = CameraCompatRepository::class.java.getDeclaredField("context")
            .apply { isAccessible = true }.get(repo)
        assertSame(app, kept)
    }

    @Test
    fun databaseWithoutVendors_isRefused() {
        val repo = CameraCompatRepository.getInstance(app)
        val bundledVersion = repo.getVersion()

        val result = repo.updateDatabase(
            """{"version": "2099.01.01", "generated": "", "source": "ota", "vendors": {}, "quirks": {}, "capabilities": {}}"""
        )

        assertTrue(result.isFailure)
        // A refused database leaves the loaded version in place.
        assertEquals(bundledVersion, repo.getVersion())
    }

    @Test
    fun canonMappings_fromBundledDatabase_giveCodesLabelsAndNumbers() {
        val repo = CameraCompatRepository.getInstance(app)
        val resolver = PropertyResolver.forCanonEOS(repo)
        val mapper = ValueMapper.forCanonEOS(repo)

        assertEquals(0xD111, resolver.batteryPower)
        assertEquals("ISO 100", mapper.getIsoLabel(72))
        assertEquals(100, mapper.getIsoValue(72))
        assertEquals("1/250", mapper.getShutterSpeedLabel(0x78))
        // Compares whole microseconds rather than doubles: 1/250 s is 4000 µs.
        assertEquals(4000L, (mapper.getShutterSpeedSeconds(0x78)!! * 1_000_000).toLong())
        // f/5.6 scaled by 100 gives 560, avoiding a float comparison.
        assertEquals(560, (mapper.getApertureValue(0x30)!! * 100).toInt())
        assertEquals(33, mapper.getBatteryPercent(2))
    }
}
