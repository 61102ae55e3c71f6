package com.galvivo.base

import android.app.Activity
import android.os.Build

/**
 * Tells whether the game runs on an emulator, and which one, from the build's fingerprint.
 */
class EmulatorDetector(private val activity: Activity?) {
    class Emulator(val emulatorName: String, val cause: String)

    /** The emulator found, or null on a device. */
    fun checkEmulator(): Emulator? = when {
        Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") -> Emulator("AndroidEmulator", "hardware=${Build.HARDWARE}")
        Build.FINGERPRINT.startsWith("generic") -> Emulator("AndroidEmulator", "fingerprint=${Build.FINGERPRINT}")
        else -> null
    }
}
