package com.bradania.check.app

/** A marker on a PDF page: its [text] and the [keys] it is matched by. */
data class PdfMarker(
    val page: Int,
    val text: String,
    val keys: List<String>,
)
