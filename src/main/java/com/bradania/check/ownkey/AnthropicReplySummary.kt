package com.bradania.check.ownkey

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The reply fields `stop_reason`, `model`, and the summed usage. Never reads content.
 * [usage] sums the `usage.iterations` entries that carry token counts, falling back to the top-level usage object when there are none.
 */
data class AnthropicReplySummary(
    val stopReason: String?,
    val model: String?,
    val usage: OwnKeyUsage,
) {
    val refused: Boolean get() = stopReason == "refusal"

    companion object {
        fun read(body: ByteArray): AnthropicReplySummary? {
            val root = runCatching {
                Json.Default.parseToJsonElement(body.decodeToString())
            }.getOrNull() as? JsonObject ?: return null
            return AnthropicReplySummary(
                stopReason = (root["stop_reason"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                model = (root["model"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                usage = usage(root["usage"] as? JsonObject),
            )
        }

        /**
         * Sums the `iterations` entries that are objects carrying input or output token fields.
         * Falls back to the top-level object when no such entries exist, and to zero usage when [usage] is null.
         */
        fun usage(usage: JsonObject?): OwnKeyUsage {
            if (usage == null) {
                return OwnKeyUsage()
            }
            val iterationObjects = (usage["iterations"] as? JsonArray)
                .orEmpty()
                .mapNotNull { it as? JsonObject }
                .filter { "input_tokens" in it || "output_tokens" in it }
            if (iterationObjects.isNotEmpty()) {
                // Iteration counts replace the top-level ones instead of adding to them; entries
                // with 10 and 5 input tokens give 15.
                return iterationObjects.map { it.readUsage() }
                    .fold(OwnKeyUsage(), OwnKeyUsage::plus)
            }
            return usage.readUsage()
        }

        private fun JsonObject.readLong(key: String): Long {
            val primitive = this[key] as? JsonPrimitive ?: return 0L
            // Missing or non-integer values read as 0, so one bad field never voids the rest of
            // the usage.
            return primitive.longOrNull ?: primitive.intOrNull?.toLong() ?: 0L
        }

        private fun JsonObject.readUsage() = OwnKeyUsage(
            inputTokens = readLong("input_tokens"),
            outputTokens = readLong("output_tokens"),
            cacheWriteTokens = readLong("cache_creation_input_tokens"),
            cacheReadTokens = readLong("cache_read_input_tokens"),
        )
    }
}
