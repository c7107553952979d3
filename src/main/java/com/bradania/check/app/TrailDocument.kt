package com.bradania.check.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The trail reader/writer. Unreadable text → null; valid JSON with a higher
 * schema_version → throws [NewerSchema]. Editing replaces a check's
 * user_decision and leaves every other value as it was.
 */
class TrailDocument private constructor(val json: JsonObject) {

    val schemaVersion: Int get() = (json["schema_version"]?.jsonPrimitive?.intOrNull) ?: 0
    val manuscriptId: String? get() = (json["manuscript"] as? JsonObject)?.get("id")?.let { (it as? JsonPrimitive)?.contentOrNull }
    // run.complete as a strict boolean; null when absent or not a boolean.
    val runComplete: Boolean? get() = (json["run"] as? JsonObject)
        ?.get("complete")?.let { it as? JsonPrimitive }?.content?.toBooleanStrictOrNull()

    /**
     * Rebuilt from the JSON on each access. Missing strings become "", so checks without a
     * claim_hash all share the key "" in decisions().
     */
    val checks: List<TrailCheck> get() = checkObjects.map { c ->
        TrailCheck(
            id = c.string("id").orEmpty(),
            claimHash = c.string("claim_hash").orEmpty(),
            claimText = c.string("claim_text").orEmpty(),
            citeKey = c.string("cite_key").orEmpty(),
            citeKeys = (c["cite_keys"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            decision = UserDecision.fromJson(c["user_decision"]),
        )
    }

    /**
     * Non-object entries are skipped here; withChecks leaves them in place.
     */
    private val checkObjects: List<JsonObject>
        get() = (json["checks"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    /** One decision per claim, keyed by claim_hash; the first check with a
     * given hash wins. */
    fun decisions(): Map<String, UserDecision> {
        val out = mutableMapOf<String, UserDecision>()
        // Later checks with an already-seen hash are ignored.
        checks.forEach { if (!out.containsKey(it.claimHash)) out[it.claimHash] = it.decision }
        return out
    }

    /** Replace the `user_decision` of every check with the given claim_hash;
     * other checks stay as they are. No such claim → unchanged. */
    fun applying(decision: UserDecision, claimHash: String): TrailDocument =
        withChecks { c ->
            if (c.string("claim_hash") == claimHash)
                // Replaces user_decision if present, adds it otherwise, and keeps every other key.
                JsonObject(c + ("user_decision" to decision.toJson()))
            else c
        }

    /** Applies each keyed decision in turn; hashes without a matching check
     * change nothing. */
    fun overlaying(decisions: Map<String, UserDecision>): TrailDocument =
        decisions.entries.fold(this) { doc, (claimHash, d) -> doc.applying(d, claimHash) }

    private fun withChecks(transform: (JsonObject) -> JsonObject): TrailDocument {
        // A document without a checks array comes back unchanged.
        val arr = json["checks"] as? JsonArray ?: return this
        return TrailDocument(JsonObject(json + ("checks" to JsonArray(arr.map { e ->
            if (e is JsonObject) transform(e) else e
        }))))
    }

    /** Pretty-printed JSON text. */
    fun encoded(): String = SwiftJson.pretty(json)

    /**
     * Equality is by JSON content, so two parses of the same text compare equal.
     */
    override fun equals(other: Any?): Boolean = other is TrailDocument && other.json == json
    override fun hashCode(): Int = json.hashCode()

    class NewerSchema(val version: Int) :
        Exception("trail schema $version is newer than this app's $SCHEMA_VERSION")

    companion object {
        const val SCHEMA_VERSION = 1
        const val FILE_SUFFIX = ".bradania-check.json"

        fun parse(text: String): TrailDocument? {
            // Malformed JSON and a top-level value that is not an object both give null.
            val obj = runCatching { coreJson.parseToJsonElement(text) }.getOrNull() as? JsonObject
                ?: return null
            // A missing or non-integer schema_version is rejected here, unlike schemaVersion's
            // fallback to 0.
            val version = (obj["schema_version"] as? JsonPrimitive)?.intOrNull ?: return null
            // Versions above 1 throw; version 1 or lower is accepted as is.
            if (version > SCHEMA_VERSION) throw NewerSchema(version)
            return TrailDocument(obj)
        }

        // Catches NewerSchema too, so an unreadable trail and a newer-schema trail both give null
        // here.
        fun read(text: String?): TrailDocument? =
            text?.let { runCatching { parse(it) }.getOrNull() }

        /** Wraps an already-built JSON object. */
        fun of(json: JsonObject): TrailDocument = TrailDocument(json)

        // For example, "draft" gives "draft.bradania-check.json".
        fun fileName(manuscriptName: String): String = "$manuscriptName$FILE_SUFFIX"
    }
}
