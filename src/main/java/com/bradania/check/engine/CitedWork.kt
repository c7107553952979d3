package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * A work cited by the document.
 */
@Serializable
data class CitedWork(
    val key: String,
    /** Where inside the work the citation points ("p.170-171"). */
    val locator: String? = null,
    /** The referenced record behind the citation, if any. */
    val embedded: Reference? = null,
)
