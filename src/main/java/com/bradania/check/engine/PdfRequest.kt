package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * A request to read the PDF at [pdf], limited to [maxPages] pages.
 */
@Serializable
data class PdfRequest(
    val id: String,
    val pdf: String,
    val maxPages: Int,
    val purpose: String? = null,
) {
    /**
     * Holds the generated serializer() and lets extensions be called on PdfRequest.
     */
    companion object
}
