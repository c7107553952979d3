/*
 * Serializable value with four optional fields, each null by default; cache and report keep raw
 * JSON objects.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class HealthSpec(
    val network: Boolean? = null,
    val appVersion: String? = null,
    val cache: JsonObject? = null,
    val report: JsonObject? = null,
)
