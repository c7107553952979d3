/*
 * Carries judgment signals decoded from JSON, where snake_case keys map to lists that default to
 * empty and hedge defaults to null.
 */
package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JudgmentSignals(
    @SerialName("missing_numbers") val missingNumbers: List<String> = emptyList(),
    @SerialName("stronger_wording") val strongerWording: List<String> = emptyList(),
    val hedge: HedgeSignal? = null,
)
