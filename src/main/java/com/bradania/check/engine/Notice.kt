/*
 * Describes a serializable notice: a required kind plus optional details and sources.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Defaults let serialized input omit every field except kind.
 */
@Serializable
data class Notice(
    val kind: String,
    val label: String? = null,
    val date: String? = null,
    val noticeDOI: String? = null,
    val sources: List<String> = emptyList(),
)
