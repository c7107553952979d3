/*
 * Serializable record of a named phase's progress; absent count or completion fields decode as
 * null.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class PhaseJson(
    val name: String,
    val done: Int? = null,
    val total: Int? = null,
    val complete: Boolean? = null,
)
