package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One claim's hedge signal:
 * - [kinds]            : the hedge kinds
 * - [evidenceTerms]    : the hedge terms
 * - [claimTerms]       : the claim's terms
 * - [foundBy]          : what found the signal, or null
 */
@Serializable
data class HedgeSignal(
    val kinds: List<String> = emptyList(),
    @SerialName("evidence_terms") val evidenceTerms: List<String> = emptyList(),
    @SerialName("claim_terms") val claimTerms: List<String> = emptyList(),
    @SerialName("found_by") val foundBy: String? = null
)
