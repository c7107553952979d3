package com.bradania.check.store

/**
 * The backend's answer about Family sharing, as far as this app needs it.
 */
data class FamilyAnswer(
    val eligible: Boolean,
    val proof: String? = null,
    val sourceEdition: String? = null,
    val reason: String? = null,
)
