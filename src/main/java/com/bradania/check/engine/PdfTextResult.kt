package com.bradania.check.engine

import kotlinx.serialization.Serializable

/** Either the extracted [text] or an [error]; both are optional in the serialised form. */
@Serializable data class PdfTextResult(val text: PaperTextJson? = null, val error: CoreError? = null)
