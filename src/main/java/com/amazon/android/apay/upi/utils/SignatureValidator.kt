/*
 * Decides whether a package is signed by the expected certificate. It compares the lowercase hex
 * SHA-256 digest of the package's encoded X.509 certificate with a fixed hex string.
 * isValidPackage passes its single signature to matchesFingerprint, which logs a metric and
 * returns false when parsing, hashing or stream handling fails.
 */
package com.amazon.android.apay.upi.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

internal object SignatureValidator {

    /**
     * Compared as exact text, so it must stay lowercase hex with no separators, matching the
     * output of the hex loop below.
     */
    private const val fingerprint = "2f19adeb284eb36f7f07786152b9a1d14b21653203ad0b04ebbf9c73ab6d7625"

    /**
     * Checks that the package has exactly one signature and that its
     * SHA-256 certificate fingerprint matches the expected one.
     */
    fun isValidPackage(context: Context, packageInfo: PackageInfo): Boolean {
        if (packageInfo.signatures.size == 1) {
            if (!matchesFingerprint(fingerprint, packageInfo.signatures[0], context)) {
                return false
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Checks against the fingerPrint argument, not the constant, so callers choose the expected
     * value.
     */
    fun matchesFingerprint(fingerPrint: String, signature: Signature, context: Context): Boolean {
        return try {
            val certificate = signature.toByteArray()
            val certificateStream = certificate.inputStream()
            // The signature bytes are parsed as an X.509 certificate and re-encoded before
            // hashing, and the stream is closed right after parsing.
            CertificateFactory.getInstance("X.509")
                .generateCertificate(certificateStream).also { certificateStream.close() }
                .encoded
                .also { assert(it != null) }
                .let { MessageDigest.getInstance("SHA-256").digest(it) }
                ?.let { sha2dig ->
                    StringBuffer().also { shaHex ->
                        sha2dig.forEach { byte ->
                            val hexStr = Integer.toHexString(0xFF and byte.toInt())
                            // Each byte is masked with 0xFF so that -1 prints as "ff". toHexString
                            // drops leading zeros, so 0x0A gives "a" and is padded to "0a";
                            // without the padding the string would be too short to match.
                            if (hexStr.length == 1) shaHex.append("0")
                            shaHex.append(hexStr)
                        }
                    }.toString()
                } == fingerPrint
        } catch (exception: CertificateException) {
            // Each caught exception is logged with its stack trace and returns false, so a failed
            // check looks like a mismatch to callers; other exception types propagate.
            AnalyticsUtils.logMetricEvent(
                "CertificateException getting Fingerprint.",
                "SignatureValidation",
                context,
                metricCustomInformation = exception.stackTraceToString()
            )
            false
        } catch (exception: NoSuchAlgorithmException) {
            AnalyticsUtils.logMetricEvent(
                "NoSuchAlgorithmException getting Fingerprint.",
                "SignatureValidation",
                context,
                metricCustomInformation = exception.stackTraceToString()
            )
            false
        } catch (exception: IOException) {
            AnalyticsUtils.logMetricEvent(
                "IOException getting Fingerprint.",
                "SignatureValidation",
                context,
                metricCustomInformation = exception.stackTraceToString()
            )
            false
        }
    }
}
