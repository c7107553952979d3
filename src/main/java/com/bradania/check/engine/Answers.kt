package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Antworten nach Art, eingesammelt vom [AnswersBuilder].
 */
@Serializable
data class Answers(
    val model: List<ModelAnswerInput>? = null,
    val ownKey: List<HttpAnswerInput>? = null,
    val http: List<HttpAnswerInput>? = null,
    val pdf: List<PdfAnswerInput>? = null,
)
