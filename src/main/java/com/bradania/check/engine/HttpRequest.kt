/*
 * Serializable request record with id, URL, optional service, and headers that default to empty.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
public data class HttpRequest(
    val id: String,
    val url: String,
    val service: String? = null,
    val headers: Map<String, String> = emptyMap(),
)
