/*
 * Serializable input for one step; every field defaults to null, so decoded input may leave out
 * any of them.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class StepInput(
    val answers: Answers? = null,
    val decisions: List<DecisionInput>? = null,
    val confirm: Boolean? = null,
    val stop: Boolean? = null,
    val network: Boolean? = null,
    val maxWaitMs: Int? = null,
)
