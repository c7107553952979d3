package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Hedge signal as returned by the analyzer. Every field has a default, so
// payloads that omit any of them still parse.
@Serializable
data class HedgeSignal(
    val kinds: List<String> = emptyList(),
    @SerialName("evidence_terms") val evidenceTerms: List<String> = emptyList(),
    @SerialName("claim_terms") val claimTerms: List<String> = emptyList(),
    @SerialName("found_by") val foundBy: String? = null,
)
