/*
 * Merges the check lists of two TrailDocuments into a new document built from base's JSON. Each
 * base check is kept in its original order, possibly with other's user_decision swapped in.
 * Other's unmatched checks are then appended. Afterwards, manuscript id and health are filled from
 * other only where base lacks them.
 */
package com.bradania.check.app

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Combines two trails into one.
 *
 * Checks are matched by `claim_hash`; when both sides hold a check, the newer user decision wins.
 * Unmatched checks from the other trail are appended, with a new id when theirs is missing or
 * already taken.
 */
object TrailMerge {
    fun merging(base: TrailDocument, other: TrailDocument): TrailDocument {
        val mine = (base.json["checks"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
        val theirs = (other.json["checks"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

        // Indices of other's checks are kept in a per-claim_hash queue, so duplicates pair up in
        // order: the second base check with a hash takes the second other check with it. Checks
        // missing a claim_hash share the key "" and match one another.
        val queue = HashMap<String, ArrayDeque<Int>>()
        theirs.forEachIndexed { j, c ->
            queue.getOrPut(c.string("claim_hash").orEmpty()) { ArrayDeque() }.addLast(j)
        }

        val matched = HashSet<Int>()
        val out = mine.map { c ->
            val j = queue[c.string("claim_hash").orEmpty()]?.removeFirstOrNull()
            if (j != null) {
                matched += j
                val t = UserDecision.fromJson(theirs[j]["user_decision"])
                if (t.isNewer(UserDecision.fromJson(c["user_decision"]))) {
                    JsonObject(c + ("user_decision" to t.toJson()))
                } else c
            } else c
        }.toMutableList()

        val used = out.mapNotNull { it.string("id") }.toMutableSet()
        // The number is read by dropping an id's first character: "c007" gives 7, while unparsable
        // ids are skipped. The result is 0 when nothing parses.
        var maxNumber = (mine + theirs)
            .mapNotNull { it.string("id")?.drop(1)?.toIntOrNull() }
            .maxOrNull() ?: 0

        theirs.forEachIndexed { j, c ->
            if (j !in matched) {
                var id = c.string("id").orEmpty()
                if (id.isEmpty() || id in used) {
                    // With maxNumber 7 this tries "c008", and it keeps counting while the id is
                    // already in used.
                    do { id = "c%03d".format(Locale.ROOT, ++maxNumber) } while (id in used)
                }
                used += id
                out += JsonObject(c + ("id" to JsonPrimitive(id)))
            }
        }

        var json = JsonObject(base.json + ("checks" to JsonArray(out)))
        val manuscript = json["manuscript"] as? JsonObject
        val otherId = (other.json["manuscript"] as? JsonObject)?.get("id")
        // The id is copied only when base has a manuscript object with no id key.
        if (manuscript != null && manuscript["id"] == null && otherId != null) {
            json = JsonObject(json + ("manuscript" to JsonObject(manuscript + ("id" to otherId))))
        }
        if (json["health"] == null && other.json["health"] != null) {
            json = JsonObject(json + ("health" to other.json["health"]!!))
        }
        return TrailDocument.of(json)
    }
}
