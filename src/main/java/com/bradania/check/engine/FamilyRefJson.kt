/*
 * Serializable reference of three optional strings; each defaults to null, so absent keys still
 * decode.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class FamilyRefJson(
    val edition: String? = null,
    val library: String? = null,
    val id: String? = null,
)
