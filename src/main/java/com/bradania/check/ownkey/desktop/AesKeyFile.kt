package com.bradania.check.ownkey.desktop

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals with AES-GCM under a key kept in a file only its owner may read. Not an
 * operating-system vault: anything running as this user can read the key.
 */
class AesKeyFile(private val keyFile: File) : Sealer {

    private val random = SecureRandom()

    private val key: ByteArray by lazy { readOrCreate() }

    private fun readOrCreate(): ByteArray {
        if (keyFile.isFile) {
            // A key file that others can read is refused, not used.
            if (OwnerOnly.othersCanReach(keyFile)) {
                throw IllegalStateException("the key file can be read by others")
            }
            val found = keyFile.readBytes()
            // A truncated or padded file is rejected rather than used as a key of another AES
            // size.
            if (found.size != KEY_BYTES) throw IllegalStateException("the key file is damaged")
            return found
        }
        val fresh = ByteArray(KEY_BYTES).also(random::nextBytes)
        OwnerOnly.create(keyFile, fresh)
        return fresh
    }

    /**
     * The nonce is fresh for every call and stored in front of the ciphertext rather
     * than remembered.
     */
    override fun seal(plain: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        }
        // Layout is the 12-byte nonce, then the ciphertext with its 16-byte tag; 5 plain bytes
        // seal to 12 + 5 + 16 = 33.
        return nonce + cipher.doFinal(plain)
    }

    override fun open(sealed: ByteArray): ByteArray {
        // Input with a wrong key or altered bytes fails in doFinal with an exception.
        require(sealed.size > NONCE_BYTES) { "short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_BYTES),
            )
        }
        return cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    }

    companion object {
        const val KEY_BYTES = 32
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
    }
}
