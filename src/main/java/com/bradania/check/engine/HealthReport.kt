package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * The complete health observation for a run.
 *
 * Every field has a default, so a report that omits a field still decodes.
 */
@Serializable
data class HealthReport(
    val items: List<ItemHealth> = emptyList(),
    val duplicates: List<Finding> = emptyList(),
    val undefinedKeys: List<String> = emptyList(),
    val unusedKeys: List<String> = emptyList(),
    /** Whether the online tier ran. */
    val online: Boolean = false,
    /** When set, the reason the run was stopped early; null on a normal completion. */
    val stop: String? = null,
    /** How long until a retry is possible; null otherwise or when unknown. */
    val retryAfter: String? = null,
)
