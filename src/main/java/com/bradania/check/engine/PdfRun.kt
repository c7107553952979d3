/*
 * Pairs a piece of PDF text with a numeric size, serialisable with kotlinx.serialization.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable data class PdfRun(val text: String, val size: Double)
