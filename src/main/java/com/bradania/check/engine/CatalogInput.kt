/*
 * Serializable input holding required text and an optional name that defaults to null.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class CatalogInput(
    val text: String,
    val name: String? = null,
)
