/*
 * Tells real hardware from an emulator by matching Build's fingerprint, hardware and model strings
 * against emulator markers, and one match is enough to report an emulator.
 */
package com.example.new_make_money

import android.os.Build

internal object BigMoneyDeviceEnvironment {
    /** False where the build properties show an emulator. */
    fun isPhysicalDevice(): Boolean {
        // orEmpty guards against null Build fields.
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()
        val emulator = fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator") ||
            fingerprint.contains("sdk_gphone") ||
            Build.HARDWARE == "goldfish" ||
            Build.HARDWARE == "ranchu" ||
            model.contains("Emulator") ||
            model.contains("Android SDK built for")
        return !emulator
    }
}
