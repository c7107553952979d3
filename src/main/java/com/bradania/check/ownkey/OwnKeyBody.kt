package com.bradania.check.ownkey

import java.security.MessageDigest

/**
 * Request-body hashing: the SHA-256 digest as `sha256:` followed by
 * lowercase hex.
 */
object OwnKeyBody {
    fun hash(body: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(body)
        // "%02x" gives two digits per byte, negative bytes included, so the hex is always 64
        // characters.
        return "sha256:" + digest.joinToString("") { "%02x".format(it) }
    }
}
