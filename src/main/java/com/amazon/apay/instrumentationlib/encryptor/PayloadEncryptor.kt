/*
 * Hybrid-encrypts one metrics payload per call, sealing the data with a new AES key and that key
 * with the RSA public key. encrypt returns the four string fields sent with the upload, and the
 * client id is the one field left in clear.
 */
package com.amazon.apay.instrumentationlib.encryptor

import android.util.Base64
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Encrypts one payload for the metrics service: AES-256-GCM under a fresh key and IV, the key
 * wrapped with the service's RSA public key (OAEP, SHA-256). Values are Base64 without line breaks.
 */
class PayloadEncryptor(private val clientId: String) {

    companion object {
        /**
         * X.509 SubjectPublicKeyInfo in Base64, the form that X509EncodedKeySpec expects.
         */
        private const val METRICS_SERVICE_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvUFwZGHTMZ5C9z8nGqSEofHOMSe7npemMXmFn8J0MIt/D2CW" +
                "/L6e+W2KDDe3AkDW9hzRZ4TV3aP4y6xARtpqEUu0JkU8BH2eSQf647Amw+RRYEAD08ITX3RtNdgNQvoap7uSu5fQIvzyuz" +
                "+tPro/DwiB9XSYtC2wDnGxuL6rcAwRUhaFRtCP2hUagxSF6tcyHEfVE4XDDyVkYXvOINXvCZjRdCRdFmjjyGG3lC3ghfEe" +
                "ISl1MS4Ux5i/YaDd4yn7ZPt9fuB2z82vFhQ0dtIEQ3LtugKpFv34PgW+avJt02IjyEga8XTIMwdIIf+vz3XfEDBWTQnl26" +
                "T6kIoBVI0a8QIDAQAB"
        /**
         * The transformation name alone fixes no OAEP digests, so this spec pins SHA-256 for both
         * the hash and MGF1, and the receiver must unwrap with the same pair.
         */
        private val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        /**
         * Parsed once, on the first encrypt, and shared by every instance.
         */
        private val publicKey by lazy {
            KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(METRICS_SERVICE_PUBLIC_KEY, Base64.DEFAULT)))
        }
    }

    fun encrypt(data: String): Map<String, String> {
        // A new key per call means no two payloads ever share a key and IV.
        val sessionKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        // Cipher objects are made per call rather than shared, because one Cipher holds the state
        // of one operation at a time.
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        // With a 128-bit tag, doFinal returns the ciphertext followed by 16 tag bytes, so a
        // 100-byte payload becomes 116 bytes, or 156 Base64 characters.
        aes.init(Cipher.ENCRYPT_MODE, sessionKey, GCMParameterSpec(128, iv))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEP)
        return mapOf(
            "iv" to base64(iv),
            "encryptedSessionKey" to base64(rsa.doFinal(sessionKey.encoded)),
            "encryptedData" to base64(aes.doFinal(data.toByteArray(Charsets.UTF_8))),
            "clientId" to clientId
        )
    }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
