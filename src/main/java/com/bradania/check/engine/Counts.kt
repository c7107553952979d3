/*
 * Serializable tallies for four outcome categories.
 */
package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as zero, and the two-word fields use snake_case serial names.
 */
@Serializable
data class Counts(
    val supported: Int = 0,
    @SerialName("needs_review") val needsReview: Int = 0,
    @SerialName("not_found") val notFound: Int = 0,
    val unverifiable: Int = 0,
)
