package com.galvivo.core

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Hashes and AES decryption for the SDK's stored data.
 */
object Crypto {
    enum class HashType(val algorithm: String) {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256")
    }

    /** A PKCE code verifier: 32 random bytes, URL-safe Base64. */
    @JvmStatic
    fun generateCodeVerifier(): String = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /** The PKCE S256 code challenge of [verifier]. */
    @JvmStatic
    fun generateCodeChallenge(verifier: String): String = createHash(HashType.SHA256, verifier.toByteArray(Charsets.US_ASCII))
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    @JvmStatic
    fun createHash(type: HashType, data: ByteArray): ByteArray = MessageDigest.getInstance(type.algorithm).digest(data)

    /**
     * Decrypts Base64 text encrypted with AES under [key], a [type] hash of the key's source.
     */
    @JvmStatic
    fun decryptAES(type: HashType, key: ByteArray, data: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
