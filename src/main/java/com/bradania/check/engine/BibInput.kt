package com.bradania.check.engine

import kotlinx.serialization.Serializable

/** Bibliography text plus optional source identifier. */
@Serializable data class BibInput(val text: String, val path: String? = null)
