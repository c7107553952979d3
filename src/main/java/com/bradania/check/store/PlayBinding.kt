package com.bradania.check.store

import java.security.MessageDigest

object PlayBinding {
    /**
     * The obfuscatedAccountId we send Play: SHA-256 of the user id, lowercase hex
     * (64 chars). Deterministic, so the purchase matches the account without
     * storing a map.
     */
    fun accountId(userId: String): String {
        // Kotlin's toByteArray defaults to UTF-8, so the same user gets the same digest on every
        // device.
        val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
        // "%02x" keeps each byte's leading zero, giving exactly 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
