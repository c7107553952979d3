package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * PDF-ответ: идентификатор [id] вместе со строками документа [lines].
 */
@Serializable
data class PdfAnswerInput(
    val id: String,
    val lines: PdfLines,
)
