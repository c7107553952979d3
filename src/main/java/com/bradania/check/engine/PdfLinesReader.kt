package com.bradania.check.engine

/**
 * Seam over PDF reading, so the engine never depends on a PDF library directly.
 */
interface PdfLinesReader {
    /** Reads the PDF at the path [id] into lines, at most [maxPages] pages. */
    suspend fun lines(id: String, maxPages: Int): PdfLines
}
