package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * A PDF read into positioned lines, page by page, as the pdf package writes it. [unreadable]
 * names why nothing could be read ("cannot_open", "encrypted", "no_text_layer"); null when read.
 */
@Serializable
data class PdfLines(
    val pageCount: Int,
    val pages: List<PdfPage>,
    val unreadable: String? = null,
) {
    companion object {
        /** A PDF that could not be opened: no pages. */
        fun cannotOpen() = PdfLines(0, emptyList(), "cannot_open")
    }
}
