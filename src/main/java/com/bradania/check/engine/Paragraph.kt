package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Один абзац PDF-документа.
 *
 * [index] — позиция абзаца в документе, [page] — номер страницы, [kind] — вид строки,
 * [text] — её текст, [section] — необязательная секция, к которой относится абзац.
 */
@Serializable
data class Paragraph(
    val index: Int,
    val page: Int,
    val kind: String,
    val text: String,
    val section: String? = null,
)
