/*
 * Serializable outcome holding optional paper text and an optional CoreError, each null when
 * absent.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class PaperResult(val text: PaperTextJson? = null, val error: CoreError? = null)
