/*
 * Keeps one accepted code as JSON under a fixed key in a KeyValueStore. keep writes it, and forget
 * clears it. current reads it back through FamilyCode.canonical and FamilyCodeAcceptance.isValid,
 * and it also clears the entry when it is unreadable, incomplete or outside its window, so a read
 * can change the store.
 */
package com.bradania.check.store

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 受领凭证之存留,跨运存活;过期或不可读者即去之。
 */
class FamilyCodeKeeper(private val store: KeyValueStore) {

    fun current(nowMillis: Long): FamilyCodeAcceptance? {
        val raw = store.get(KEY) ?: return null
        // Bad JSON or a non-object yields null instead of throwing.
        val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
        // A stored code that fails canonical makes the whole entry unreadable.
        val code = obj?.string("code")?.let(FamilyCode::canonical)
        val at = (obj?.get("acceptedAt") as? JsonPrimitive)?.longOrNull
        val kept = if (obj != null && code != null && at != null) {
            FamilyCodeAcceptance(code, at, obj.string("sourceEdition"))
        } else {
            null
        }
        // Also drops entries stamped more than five minutes in the future.
        if (kept == null || !kept.isValid(nowMillis)) {
            forget()
            return null
        }
        return kept
    }

    fun keep(acceptance: FamilyCodeAcceptance) {
        val raw = buildJsonObject {
            put("code", acceptance.code)
            put("acceptedAt", acceptance.acceptedAtMillis)
            // When sourceEdition is null its key is left out, and current reads it back as null.
            acceptance.sourceEdition?.let { put("sourceEdition", it) }
        }
        store.put(KEY, raw.toString())
    }

    /**
     * A null value removes the key, as KeyValueStore defines.
     */
    fun forget() = store.put(KEY, null)

    companion object {
        const val KEY = "check.purchase.familyCode"
        private val json = Json { ignoreUnknownKeys = true }
    }
}
