/*
 * Serializable verdict record with optional evidence and details, defaulting to no issues, zero
 * confidence and engine "rule".
 */
package com.bradania.check.app

import kotlinx.serialization.Serializable

@Serializable
data class Judgment(
    val verdict: Verdict,
    val issues: List<String> = emptyList(),
    val evidence: Candidate? = null,
    val confidence: Double = 0.0,
    val engine: String = "rule",
    val method: JudgeMethod? = null,
    val signals: JudgmentSignals? = null,
    val modelAnswer: ModelAnswer? = null,
    val inputHash: String? = null,
    val reused: Boolean = false,
) {
    /**
     * Issues are stored as wire strings, so membership is checked by wire form.
     */
    fun has(issue: Issue) = issue.wire in issues
}
