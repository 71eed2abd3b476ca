/*
 * Checks whether the running app matches an expected identity and returns the first failing check
 * as a short code, or null when every check passes. failureReason tests, in order, the package
 * name, the debuggable flag and whether a certificate fingerprint is configured. It then compares
 * that fingerprint with the SHA-256 digests that signingCertificateDigests computes from the
 * installed package's signers.
 */
package com.example.new_make_money

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.security.MessageDigest

object BigMoneyAppIntegrity {
    private const val officialPackageName = "com.example.new_make_money"
    private const val officialCertSha256 = ""

    fun failureReason(context: Context): String? {
        if (context.packageName != officialPackageName) {
            return "package_name_mismatch"
        }
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return "release_marked_debuggable"
        }
        // Strips colons and spaces and uppercases the fingerprint to match the digest format. A
        // SHA-256 digest is 32 bytes, so a usable value has 64 hex characters.
        val expected = officialCertSha256
            .replace(":", "")
            .replace(" ", "")
            .uppercase()
        if (expected.length != 64) {
            return "official_certificate_not_configured"
        }
        val actual = signingCertificateDigests(context)
        // A match with any one signer is enough, while an empty set from a failed read counts as a
        // mismatch.
        return if (actual.isNotEmpty() && expected in actual) {
            null
        } else {
            "signing_certificate_mismatch"
        }
    }

    private fun signingCertificateDigests(context: Context): Set<String> {
        return try {
            val packageManager = context.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES,
                )
            }
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and above, a null signingInfo yields an empty array and therefore an
                // empty set.
                info.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                info.signatures ?: emptyArray()
            }
            // Each byte is masked to 0..255 before formatting, so -1 prints as FF instead of a
            // sign-extended value.
            signatures.map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { byte -> "%02X".format(byte.toInt() and 0xFF) }
            }.toSet()
        } catch (error: Exception) {
            Log.e("BigMoneyIntegrity", "Unable to read signing certificate", error)
            emptySet()
        }
    }
}
