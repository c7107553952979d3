package com.bradania.check.app

import kotlinx.serialization.Serializable

/**
 * With the defaults, no rules and no model, a fresh instance counts as rules-only.
 */
@Serializable
data class JudgeMethod(
    val rules: Int = 0,
    val model: String? = null,
    val prompt: String? = null,
) {
    // Rules-only means no model took part in the judgement.
    val isRulesOnly: Boolean get() = model == null
}
