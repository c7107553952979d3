package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so serialized input may omit any of them.
 */
@Serializable
data class PaperInput(
    val key: String? = null,
    val doi: String? = null,
    val pdf: String? = null,
    val pdfLines: PdfLines? = null,
    val ast: String? = null,
    val paragraphs: List<Paragraph>? = null,
    val pageCount: Int? = null,
    val unreadable: String? = null,
    /** The paper's text as a family edition read it (the family library's CheckPaperText JSON), in place of a PDF. */
    val pageTexts: String? = null,
)
