/*
 * Holds an issued code with optional expiry and edition.
 */
package com.bradania.check.store

import java.time.Instant

/**
 * 已发之通码。
 */
data class IssuedCode(val code: String, val expiresAt: Instant?, val edition: String?) {
    /**
     * A code that fails canonical is shown unchanged.
     */
    val display: String get() = FamilyCode.display(code)
    override fun toString(): String = "IssuedCode(code=$code, expiresAt=$expiresAt, edition=$edition)"
}
