package com.bradania.check.store

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The string value under [key], or null when it is missing or not a string. */
internal fun kotlinx.serialization.json.JsonObject.string(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Parses an ISO instant; null instead of a throw when the text is not one. */
internal fun instantOf(text: String): Instant? =
    runCatching { Instant.parse(text) }.getOrNull()
