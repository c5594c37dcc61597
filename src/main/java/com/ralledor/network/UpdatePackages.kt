package com.ralledor.network

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object UpdatePackages {
    /** `PackageInfo` flags that request the signing certificates: `GET_SIGNATURES` always, plus
     * `GET_SIGNING_CERTIFICATES` from API 28 on. */
    fun signatureFlags(): Int =
        @Suppress("DEPRECATION")
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0) or
            /**
             * GET_SIGNATURES is requested on every API level, so the legacy signatures list can
             * serve as the fallback below.
             */
            PackageManager.GET_SIGNATURES

    /** Returns the SHA-256 hex digest of the package's single signing certificate, taken from the
     * signing info when it has exactly one signer and otherwise from the legacy signatures list.
     * Returns null when neither source yields exactly one certificate. */
    @Suppress("DEPRECATION")
    @Throws(NoSuchAlgorithmException::class)
    fun certificateDigest(info: PackageInfo): String? {
        val certificate =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                null
            })?.singleOrNull()
                ?: info.signatures?.singleOrNull()
                ?: return null
        // Each byte becomes two lowercase hex digits, giving 64 characters in all.
        return MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
