/*
 * Holds one event as a serializable record: a required type string plus optional fields that stay
 * null when unset.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Under default kotlinx settings, fields left at their null default are omitted when encoding.
 */
@Serializable
data class CheckEvent(
    val type: String,
    val claims: Int? = null,
    val mode: String? = null,
    val reason: String? = null,
    val index: Int? = null,
    val result: CheckResult? = null,
    val reused: Boolean? = null,
    val counts: Counts? = null,
    val complete: Boolean? = null,
    val results: List<CheckResult>? = null,
)
