/*
 * Checks the big_money/system channel through its replies: consent reset at app start, the
 * consent-gated device id, emulator detection, URL opening, the ban flag with single-use unlock
 * codes, cache reporting and clearing, app version with install source, and unknown methods. The
 * last test calls BigMoneyAppIntegrity's failure reason directly.
 */
package com.example.new_make_money

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SystemChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    private fun system(method: String, arguments: Any? = null) = send(messenger, "big_money/system", method, arguments)

    /**
     * Yields null when the reply is null, as it is without consent, and otherwise the id entry of
     * the reply map.
     */
    private fun deviceId() = (system("getStableDeviceId") as Map<*, *>?)?.get("id")

    @Test
    fun appStartResetsBothConsentStores() {
        system("setPrivacyConsent", mapOf("agreed" to true))
        send(messenger, "big_money/dirichlet_ad", "setPrivacyConsent", mapOf("agreed" to true))
        // Rerunning Application.onCreate acts as a new process start; afterwards the test expects
        // no device id and a refused Dirichlet ad, so both consent stores are false again.
        activity.application.onCreate()
        assertNull(system("getStableDeviceId"))
        assertEquals(false, send(messenger, "big_money/dirichlet_ad", "showRewardedAd", mapOf("slotId" to "s")))
    }

    @Test
    fun stableDeviceIdIsConsentGatedWithAndroidIdElsePersistedRandomId() {
        assertNull(deviceId())
        // The test expects the string "true" not to count as consent; only the boolean does.
        system("setPrivacyConsent", mapOf("agreed" to "true"))
        assertNull(deviceId())
        system("setPrivacyConsent", mapOf("agreed" to true))
        // With ANDROID_ID set to this value, the test expects a random 16-character lowercase hex
        // id instead, returned unchanged on the next call.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "0000-0000")
        val fallback = deviceId() as String
        assertTrue(fallback.matches(Regex("[0-9a-f]{16}")))
        assertEquals(fallback, deviceId())
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // Once a different ANDROID_ID is set, it is returned in place of the stored random id.
        assertEquals("a1b2c3", deviceId())
    }

    @Test
    fun isPhysicalDeviceDetectsEmulators() {
        // Robolectric's default build values count as a physical device.
        assertEquals(true, system("isPhysicalDevice"))
        ShadowBuild.setFingerprint("generic/sdk/generic")
        assertEquals(false, system("isPhysicalDevice"))
        // The fingerprint is reset so that only the ranchu hardware marks an emulator here.
        ShadowBuild.setFingerprint("vendor/phone/device")
        ShadowBuild.setHardware("ranchu")
        assertEquals(false, system("isPhysicalDevice"))
    }

    @Test
    fun openUrlStartsAViewIntentAndRefusesABlankUrl() {
        // A blank URL is refused, and a real one starts an ACTION_VIEW intent with the URL as its
        // data.
        assertEquals(false, system("openUrl", mapOf("url" to " ")))
        assertEquals(true, system("openUrl", mapOf("url" to "https://example.com")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com", intent.dataString)
    }

    @Test
    fun banFlagPersistsAndUnlockCodesWorkOnce() {
        assertEquals(false, system("getPersistentBanFlag"))
        system("setPersistentBanFlag", mapOf("value" to true))
        assertEquals(true, system("getPersistentBanFlag"))
        // The first use of a code id succeeds, a repeat returns false, and an empty id is refused.
        assertEquals(true, system("consumeBanUnlockCode", mapOf("codeId" to "code-1")))
        assertEquals(false, system("consumeBanUnlockCode", mapOf("codeId" to "code-1")))
        assertEquals(false, system("consumeBanUnlockCode", mapOf("codeId" to "")))
    }

    @Test
    fun memoryReportAndCacheClearing() {
        File(activity.cacheDir, "dir").mkdirs()
        // One 100-byte file in a subdirectory: the report's cacheBytes counts it, clearing frees
        // those 100 bytes and deletes it, and the cache directory itself stays.
        val cached = File(activity.cacheDir, "dir/blob").apply { writeBytes(ByteArray(100)) }
        val report = system("getMemoryCacheReport") as Map<*, *>
        assertEquals(12, report.size)
        assertEquals(100L, report["cacheBytes"])
        assertEquals(mapOf("freedBytes" to 100L), system("clearReclaimableCaches"))
        assertFalse(cached.exists())
        assertTrue(activity.cacheDir.exists())
    }

    @Test
    fun appVersionWithInstallSourceFromInstallerNames() {
        val packageManager = shadowOf(activity.packageManager)
        val version = system("getAppVersion") as Map<*, *>
        // These are the expected reply values in iteration order, before any installer is set.
        assertEquals(listOf("2.0.4", "56", "", "unknown"), version.values.toList())
        for ((installer, source) in listOf(
            "com.android.vending" to "other_store",
            "com.taptap.market" to "taptap",
            "com.android.packageinstaller" to "system_installer",
        )) {
            // Each installer name is expected to come back unchanged, mapped to its paired
            // installSource label.
            packageManager.setInstallSourceInfo(activity.packageName, installer, installer)
            val reply = system("getAppVersion") as Map<*, *>
            assertEquals(installer, reply["installerPackageName"])
            assertEquals(source, reply["installSource"])
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", system("noSuchMethod"))
    }

    @Test
    fun integrityCheckStaysInForce() {
        assertEquals("official_certificate_not_configured", BigMoneyAppIntegrity.failureReason(activity))
        // Marking the app debuggable changes the reason while the certificate is still
        // unconfigured, so the debuggable check is reported first.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals("release_marked_debuggable", BigMoneyAppIntegrity.failureReason(activity))
    }
}
