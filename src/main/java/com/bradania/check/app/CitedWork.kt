/*
 * Serializable citation: a key, an optional locator and an optional embedded reference.
 */
package com.bradania.check.app

import com.bradania.check.engine.Reference
import kotlinx.serialization.Serializable

@Serializable
data class CitedWork(
    val key: String,
    val locator: String? = null,
    val embedded: Reference? = null,
)
