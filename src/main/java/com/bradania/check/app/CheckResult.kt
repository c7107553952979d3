/*
 * Holds the outcome of checking one claim as a serializable value, with its references,
 * candidates, judgment and stage.
 */
package com.bradania.check.app

import com.bradania.check.engine.Reference
import kotlinx.serialization.Serializable

/**
 * Only claim and judgment are required; the lists default to empty, stage to FINAL, and reusedFrom
 * and claimHash to null.
 */
@Serializable
data class CheckResult(
    val claim: Claim,
    val references: List<Reference> = emptyList(),
    val candidates: List<Candidate> = emptyList(),
    val judgment: Judgment,
    val stage: Stage = Stage.FINAL,
    val reusedFrom: String? = null,
    val claimHash: String? = null,
)
