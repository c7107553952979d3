/*
 * Shared Json instance that tolerates unknown keys and invalid input values.
 */
package com.bradania.check.engine

import kotlinx.serialization.json.Json

object CoreJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // Fields left at their defaults, such as an empty Claim.works, are omitted when encoding.
        encodeDefaults = false
        // Nulls for non-null properties and unknown enum values fall back to the property's
        // default.
        coerceInputValues = true
    }
}
