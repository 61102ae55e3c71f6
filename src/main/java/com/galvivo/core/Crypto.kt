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
