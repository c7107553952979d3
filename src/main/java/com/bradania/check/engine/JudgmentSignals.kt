/*
 * Carries judgment signals through kotlinx serialization; missing JSON fields decode to empty
 * lists and a null hedge.
 */
package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JudgmentSignals(
    @SerialName("missing_numbers")
    val missingNumbers: List<String> = emptyList(),
    @SerialName("stronger_wording")
    val strongerWording: List<String> = emptyList(),
    val hedge: HedgeSignal? = null,
)
