/*
 * Carries a three-field hedge answer that kotlinx.serialization maps to and from snake_case keys.
 */
package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; paperTentative stays null when
 * absent.
 */
@Serializable
data class HedgeAnswer(
    @SerialName("paper_hedge") val paperHedge: String = "",
    @SerialName("sentence_hedged") val sentenceHedged: Boolean = false,
    @SerialName("paper_tentative") val paperTentative: Boolean? = null,
)
