/*
 * Carries version fields as a kotlinx-serializable record; if the input has no apis field, it
 * decodes as an empty list.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    val api: Int,
    val apis: List<Int> = emptyList(),
    val core: String,
    val trailSchema: Int,
    val platform: String,
    val arch: String,
)
