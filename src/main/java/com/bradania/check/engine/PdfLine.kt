/*
 * Serializable data holding one line of text, its measurements and optional runs.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Because runs defaults to null, serialized input without runs still decodes.
 */
@Serializable
data class PdfLine(
    val text: String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val size: Double,
    val runs: List<PdfRun>? = null,
)
