/*
 * Holds a page's number, width, height, optional x and y, and lines; fields with defaults may be
 * omitted when deserializing.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class PdfPage(
    val page: Int,
    val width: Double,
    val height: Double,
    val x: Double? = null,
    val y: Double? = null,
    val lines: List<PdfLine> = emptyList()
)
