package com.bradania.check.engine

import kotlinx.serialization.Serializable

/** A verdict with its issues, evidence and confidence. */
@Serializable
data class Judgment(
    val verdict: String,
    val issues: List<String> = emptyList(),
    val evidence: Candidate? = null,
    val confidence: Double = 0.0,
    val engine: String = "",
    val method: JudgeMethod? = null,
    val signals: JudgmentSignals? = null,
    val modelAnswer: ModelAnswer? = null,
    val inputHash: String? = null,
    val reused: Boolean = false,
)
