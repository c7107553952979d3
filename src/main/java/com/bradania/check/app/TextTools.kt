package com.bradania.check.app

import java.security.MessageDigest

/** Hex-encoded SHA-256 of the UTF-8 bytes of [text]. */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
