package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * The result of checking one claim: the claim, the retrieved evidence, the judged verdict, and
 * provenance. [claimHash] identifies the claim; [reusedFrom] is set when the result was reused.
 */
@Serializable
data class CheckResult(
    val claim: Claim,
    val references: List<Reference> = emptyList(),
    val candidates: List<Candidate> = emptyList(),
    val judgment: Judgment,
    val stage: String = "final",
    val reusedFrom: String? = null,
    val claimHash: String,
)
