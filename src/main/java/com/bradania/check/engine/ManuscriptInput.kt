/*
 * Serializable manuscript input with several optional content sources.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Only main is required; other fields default to null when absent from input.
 */
@Serializable
data class ManuscriptInput(
    val main: String,
    val format: String? = null,
    val files: Map<String, String>? = null,
    val text: String? = null,
    val base64: String? = null,
    val pdfLines: PdfLines? = null,
)
