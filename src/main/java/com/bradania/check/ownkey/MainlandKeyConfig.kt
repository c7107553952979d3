package com.bradania.check.ownkey

import java.net.URI
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The mainland configuration: which domestic API gateways the app may use for a mainland-region
 * account, plus blocked terms and a few contact and report links.
 *
 * [decode] parses an already decoded [JsonElement] rather than a raw body. Fields decode
 * defensively; a missing `enabled` defaults to `false`.
 */
data class MainlandKeyConfig(
    val enabled: Boolean,
    val models: List<Model>,
    val blockedTerms: List<String>,
    val onlineNumber: String?,
    val termsUrl: String?,
    val reportUrl: String?,
    val maxAgeDays: Int,
) {
    /**
     * A single domestic model family. Each entry is bound to exactly one pinned [dialect] + [baseUrl]
     * (the gateway to which the user's key is sent) and a list of model ids.
     */
    data class Model(
        val provider: String,
        val service: String,
        val filing: String,
        val baseUrl: String,
        /** Wire-dialect raw value: `"openai"` or `"anthropic"` (see [decode]). */
        val dialect: String,
        val models: List<String>,
    )

    companion object {
        /**
         * Decode the config value, or null when it is absent or not a JSON object.
         *
         * - `enabled` missing defaults to `false`.
         * - `maxAgeDays` missing defaults to `30`; a stored value is clamped to ≥1.
         * - Each model entry is strictly validated: the pinned `baseURL` must exist, parse as a URI,
         *   have an **https** scheme, and carry a host, otherwise the entry is rejected. `dialect`
         *   defaults to `"openai"` and must be one of `openai`/`anthropic` (unknown values rejected).
         *   An entry whose model id list ends up empty is rejected too.
         * - `termsUrl` / `reportUrl` / `onlineNumber` are optional.
         */
        fun decode(value: JsonElement?): MainlandKeyConfig? {
            val obj = value as? JsonObject ?: return null
            // A missing or non-array list still decodes, with no models; the gate then treats the
            // config as unusable.
            val rawModels = obj["models"] as? JsonArray ?: JsonArray(emptyList())
            val models = rawModels.mapNotNull { element ->
                val row = element as? JsonObject ?: return@mapNotNull null
                val provider = row.text("provider") ?: return@mapNotNull null
                val service = row.text("service") ?: return@mapNotNull null
                val filing = row.text("filing") ?: return@mapNotNull null
                // Pinned base URL — must exist, parse, be https, and carry a host, else the
                // entry is rejected.
                val base = row.text("baseURL") ?: return@mapNotNull null
                // A malformed URI throws; runCatching turns that into rejection of this entry
                // only, not of the whole config.
                val uri = runCatching { URI(base) }.getOrNull() ?: return@mapNotNull null
                if (uri.scheme != "https" || uri.host.isNullOrEmpty()) return@mapNotNull null
                val ids = row["models"] as? JsonArray ?: return@mapNotNull null
                // Wire dialect — missing defaults openai; an unknown dialect rejects the entry.
                val dialect = row.text("dialect") ?: "openai"
                if (dialect !in listOf("openai", "anthropic")) return@mapNotNull null
                // Non-string or blank ids are dropped one by one; the entry survives while at
                // least one id remains.
                val modelList = ids.mapNotNull { it.text() }
                if (modelList.isEmpty()) return@mapNotNull null
                // The trimmed string is stored, not the parsed URI, because the gate matches it
                // against the provider's base URL by exact string equality; a trailing-slash
                // difference fails the match.
                Model(provider, service, filing, base, dialect, modelList)
            }
            // enabled defaults to false when absent.
            val enabled = (obj["enabled"] as? JsonPrimitive)?.booleanOrNull ?: false
            val rawBlocked = obj["blockedTerms"] as? JsonArray ?: JsonArray(emptyList())
            val blockedTerms = rawBlocked.mapNotNull { it.text() }
            // For maxAgeDays, an absent value gives 30, and 0 or -5 gives 1.
            return MainlandKeyConfig(
                enabled = enabled,
                models = models,
                blockedTerms = blockedTerms,
                onlineNumber = obj.text("onlineNumber"),
                termsUrl = obj.text("termsURL"),
                reportUrl = obj.text("reportURL"),
                maxAgeDays = max(1, (obj["maxAgeDays"] as? JsonPrimitive)?.intOrNull ?: 30),
            )
        }

        /**
         * A trimmed, **non-empty** string value, or null. Empty strings map to null, so callers
         * that `mapNotNull` drop the entry.
         */
        private fun JsonElement?.text(): String? {
            val primitive = this as? JsonPrimitive ?: return null
            // Numbers, booleans and JSON null are not text, so a numeric provider, for example,
            // rejects its entry.
            if (!primitive.isString) return null
            val value = primitive.content.trim()
            return value.ifEmpty { null }
        }

        private fun JsonObject.text(key: String): String? = this[key].text()
    }
}
