/*
 * Re-derives the hash from the PIN with the stored salt and iteration count and compares it with
 * the stored hash; a wrong prefix, part count, number or hex part gives false.
 */
package com.garmelio.truck

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PIN hashes are "pbkdf2_sha256$<iterations>$<salt hex>$<hash hex>" (PBKDF2-HMAC-SHA256, 32-byte hash). */
object Pin {
    fun verify(pin: String, pinHash: String): Boolean {
        val parts = pinHash.split('$')
        if (parts.size != 4 || parts[0] != "pbkdf2_sha256") return false
        val iterations = parts[1].toIntOrNull() ?: return false
        val expected = hex(parts[3]) ?: return false
        val salt = hex(parts[2]) ?: return false
        // Asks for as many bits as the stored hash has, so a 32-byte hash gives 256 and the
        // compared arrays have the same length.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, expected.size * 8)
        val actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return MessageDigest.isEqual(actual, expected)
    }

    /**
     * "0aff" gives the bytes 10 and -1; empty, odd-length or non-hex text gives null.
     */
    private fun hex(s: String): ByteArray? =
        if (s.isEmpty() || s.length % 2 != 0) null
        else try { ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() } } catch (e: NumberFormatException) { null }
}
