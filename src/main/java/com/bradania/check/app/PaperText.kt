package com.bradania.check.app

import kotlinx.serialization.Serializable

/** The extracted text of a manuscript, chunked to paragraphs. */
@Serializable
data class PaperText(
    val source: String = "pdfkit",
    val pageCount: Int = 0,
    val paragraphs: List<Paragraph> = emptyList(),
    val unreadable: String? = null,
) {
    /** Paragraphs that are running prose — references, heading lines and
     *  empty paragraphs are excluded. */
    val evidenceParagraphs: List<Paragraph>
        get() = paragraphs.filter { it.kind != "reference" && it.kind != "heading" && it.text.isNotEmpty() }
}
