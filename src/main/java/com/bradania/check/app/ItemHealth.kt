/*
 * Serializable health result for one keyed item, with optional record, findings and reason.
 */
package com.bradania.check.app

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from decoded input.
 */
@Serializable
data class ItemHealth(
    val key: String,
    val existence: String,
    val record: WorkRecord? = null,
    val findings: List<Finding> = emptyList(),
    val reason: String? = null,
)
