/*
 * An immutable, serializable record describing one manuscript; only format and mainFile must
 * always be given.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * Every other property has a default, so kotlinx.serialization treats it as optional: input
 * without it decodes to an empty list, "bibtex", false or null.
 */
@Serializable
data class ManuscriptInfo(
    val format: String,
    val mainFile: String,
    val files: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val claims: List<Claim> = emptyList(),
    val citedKeys: List<String> = emptyList(),
    val references: List<Reference> = emptyList(),
    val libraryType: String = "bibtex",
    val hasHealthInput: Boolean = false,
    val pdf: PdfReading? = null,
    val error: CoreError? = null,
)
