/*
 * Serializable value pairing a rules number with an optional model and prompt.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
public data class JudgeMethod(
    val rules: Int,
    val model: String? = null,
    val prompt: String? = null,
) {
    /**
     * True whenever model is null, whatever prompt holds.
     */
    val isRulesOnly: Boolean get() = model == null
}
