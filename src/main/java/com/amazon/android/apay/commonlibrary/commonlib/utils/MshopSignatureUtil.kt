/*
 * Checks a package's signing certificate against a fixed SHA-256 fingerprint, reads the installed
 * version of a fixed package into MshopPackageDetails, and asks the bound service for
 * device-binding details. Signature checks flow from hashCertificate through the hex extensions
 * into signatureMatches. getDeviceBindingDetails depends on MshopServiceConnection.walletInterface
 * having been set by a connection.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import com.amazon.android.apay.commonlibrary.commonlib.service.MshopServiceConnection
import com.amazon.android.apay.commonlibrary.interfaces.model.MshopPackageDetails
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory

object MshopSignatureUtil {

    @JvmStatic
    fun isSignedByMshop(packageInfo: PackageInfo): Boolean {
        // API 28 and above read signers from signingInfo, while older releases use the legacy
        // signatures field.
        val signatures: Array<Signature> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo.apkContentsSigners
            } else {
                packageInfo.signatures
            }
        // Exactly one signer is accepted, so a package with several signers fails even if one of
        // them matches.
        return signatures.size == 1 &&
                "2f19adeb284eb36f7f07786152b9a1d14b21653203ad0b04ebbf9c73ab6d7625".signatureMatches(signatures[0])
    }

    fun hashCertificate(signature: Signature, hashingAlgorithm: String): String? {
        // Parses the raw signature as an X.509 certificate and hashes its encoded form, which
        // yields a lowercase hex fingerprint.
        val inputStream = ByteArrayInputStream(signature.toByteArray())
        val cert =
            inputStream.use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }

        return MessageDigest.getInstance(hashingAlgorithm)
            .digest(cert.encoded)
            .hex
    }

    private fun String.signatureMatches(
        signature: Signature
    ) = try {
        // Compares case-insensitively, and any exception from parsing or hashing counts as no
        // match.
        equals(hashCertificate(signature, "SHA-256"), ignoreCase = true)
    } catch (e: Exception) {
        false
    }

    private val Byte.hex: String
        get() {
            // Maps the signed byte to 0..255 and pads it to two digits: -1 becomes 255 and then
            // "ff", and 10 becomes "0a".
            var unsignedByte = toInt()
            if (unsignedByte < 0) {
                unsignedByte += 256
            }
            return Integer.toString(unsignedByte, 16).padStart(2, '0')
        }

    private val ByteArray?.hex: String?
        get() = this?.joinToString("") { it.hex }

    @JvmStatic
    fun getMshopPackageDetails(context: Context): MshopPackageDetails {
        return try {
            val packageInfo: PackageInfo =
                context.packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0)
            val versionNumbers = packageInfo.versionName?.split(".")

            val versionMajor = versionNumbers?.get(0)?.toInt()
            val versionMinor = versionNumbers?.get(1)?.toInt()
            val versionPatch = versionNumbers?.get(2)?.toInt()
            val versionFlavour = versionNumbers?.get(3)?.toInt()
            MshopPackageDetails(
                true,
                versionMajor,
                versionMinor,
                versionPatch,
                versionFlavour
            )
        } catch (e: Exception) {
            // Also reached when the package is not installed, which gives isMshop false and zero
            // for every version.
            MshopPackageDetails(false, 0, 0, 0, 0)
        }
    }

    fun getDeviceBindingDetails(): String {
        val content: String = "{\"useCase\"=\"WALLET\", \"intentType\"=\"getDeviceBindingDetails\"}"

        return try {
            // A null walletInterface gives an empty string; any exception is logged and also gives
            // an empty string.
            MshopServiceConnection.walletInterface?.queryAgreement(content).orEmpty()
        } catch (e: Exception) {
            InstrumentUtil.addMetricEvent(
                "Error", "IncompatibleMShopVersion", "getDeviceDetailsMshopNotInstalled",
                e.stackTrace.toList().toString()
            )
            ""
        }
    }

}
