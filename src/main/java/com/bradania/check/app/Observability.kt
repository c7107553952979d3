/*
 * Returns the SHA-256 digest of the text's UTF-8 bytes as lowercase hex.
 */
package com.bradania.check.app

fun sha256(text: String): String = java.security.MessageDigest.getInstance("SHA-256")
    .digest(text.toByteArray())
    .joinToString("") { "%02x".format(it) }
