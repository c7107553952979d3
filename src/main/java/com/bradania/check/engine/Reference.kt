package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * One bibliography entry: its citation [key] and what is known of the work. Only key is
 * required; every other field may be absent and then stays null.
 */
@Serializable
data class Reference(
    val key: String,
    val title: String? = null,
    val doi: String? = null,
    /** The work's ref in a family library, when one holds it. */
    val familyRef: String? = null,
)
