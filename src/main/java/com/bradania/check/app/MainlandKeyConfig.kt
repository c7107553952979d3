/*
 * Decodes a JSON value into the mainland key configuration, defaulting or dropping bad fields
 * instead of throwing. decode walks the top-level object and runs each model entry through the
 * null-returning accessors at the bottom, skipping any entry that fails a check. It then clamps
 * the numeric setting. Only a non-object root yields null; any other input produces a config,
 * possibly with no models.
 */
package com.bradania.check.app

import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The mainland key configuration, as decoded from a JSON document. [models] carries upstream
 * base URLs.
 */
data class MainlandKeyConfig(
    val enabled: Boolean,
    val models: List<Model>,
    val blockedTerms: List<String>,
    val maxAgeDays: Int,
) {
    data class Model(
        val provider: String,
        val service: String,
        val filing: String,
        val baseUrl: String,
        val dialect: String,
        val models: List<String>,
    )

    companion object {
        /**
         * Decodes the config out of a JSON value. Returns null when [value] is not an object;
         * drops models whose base URL is not `https://` with a host, whose dialect is unknown,
         * or that list no model ids.
         */
        fun decode(value: JsonElement?): MainlandKeyConfig? {
            // Any non-object root, including null, returns null; past this line decode always
            // returns a config.
            val obj = value as? JsonObject ?: return null
            val models = (obj["models"] as? JsonArray)
                ?.mapNotNull { element ->
                    val model = element as? JsonObject ?: return@mapNotNull null
                    val provider = model.text("provider") ?: return@mapNotNull null
                    val service = model.text("service") ?: return@mapNotNull null
                    val filing = model.text("filing") ?: return@mapNotNull null
                    // Keys are matched exactly, so the base URL must sit under "baseURL", not
                    // "baseUrl".
                    val baseUrl = model.text("baseURL") ?: return@mapNotNull null
                    runCatching { URI(baseUrl) }.getOrNull()
                        ?.takeIf { it.scheme == "https" && !it.host.isNullOrEmpty() }
                        ?: return@mapNotNull null
                    // A missing or non-string dialect falls back to "openai"; a present but
                    // unlisted one, such as "gemini", drops the entry.
                    val dialect = model.text("dialect") ?: "openai"
                    if (dialect !in setOf("openai", "anthropic")) return@mapNotNull null
                    // Non-string or blank ids are skipped, so an array holding only those ends up
                    // empty and drops the entry.
                    val upstreamModels = (model["models"] as? JsonArray)
                        ?.mapNotNull { it.text() }
                        .orEmpty()
                    if (upstreamModels.isEmpty()) return@mapNotNull null
                    Model(
                        provider = provider,
                        service = service,
                        filing = filing,
                        baseUrl = baseUrl,
                        dialect = dialect,
                        models = upstreamModels,
                    )
                }
                .orEmpty()
            // A missing enabled reads as false. maxAgeDays defaults to 30 when absent or not an
            // int, and is floored at 1, so 0 or -5 become 1.
            return MainlandKeyConfig(
                enabled = obj["enabled"].boolean() ?: false,
                models = models,
                blockedTerms = (obj["blockedTerms"] as? JsonArray).orEmpty().mapNotNull { it.text() },
                maxAgeDays = maxOf(1, obj["maxAgeDays"].int() ?: 30),
            )
        }

        // Typed accessors that return null instead of throwing on non-primitive values.
        private fun JsonElement?.text(): String? =
            (this as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.contentOrNull
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

        private fun JsonElement?.boolean(): Boolean? =
            (this as? JsonPrimitive)?.booleanOrNull
        private fun JsonElement?.int(): Int? =
            (this as? JsonPrimitive)?.intOrNull

        private fun JsonObject.text(key: String): String? = this[key].text()
    }
}
