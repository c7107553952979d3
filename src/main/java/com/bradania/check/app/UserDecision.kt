package com.bradania.check.app

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A manual decision with its note and date, and optionally the state carried
 *  over from elsewhere and the evidence trail behind it. */
@Serializable
data class UserDecision(
    val status: DecisionStatus = DecisionStatus.PENDING,
    val note: String = "",
    val date: String? = null,                       // ISO‑8601 date or timestamp; null = never decided
    @SerialName("carried_over") val carriedOver: CarriedOver? = null,
    val evidence: TrailEvidence? = null,            // the trail
) {
    /** True if this decision's date is after [than]'s, or if only this decision has a readable date. */
    fun isNewer(than: UserDecision): Boolean {
        // A missing or unreadable own date is never newer, even against another undated decision.
        val mine = instant(date) ?: return false
        // If only the other date is unreadable, this one wins.
        return instant(than.date)?.let { mine.isAfter(it) } ?: true
    }

    fun toJson(): JsonObject = buildJsonObject {
        // Writes an explicit JSON null rather than omitting the key when undecided.
        put("date", date?.let { JsonPrimitive(it) } ?: JsonNull)
        put("note", note)
        put("status", status.name.lowercase())
        carriedOver?.let { put("carried_over", coreJson.encodeToJsonElement(CarriedOver.serializer(), it)) }
        evidence?.let { put("evidence", coreJson.encodeToJsonElement(TrailEvidence.serializer(), it)) }
    }

    companion object {
        val PENDING = UserDecision()
        /**
         * Non-object or undecodable input yields PENDING instead of throwing.
         */
        fun fromJson(e: JsonElement?): UserDecision =
            (e as? JsonObject)?.let { runCatching { coreJson.decodeFromJsonElement(serializer(), it) }.getOrNull() } ?: PENDING

        /** Parses an instant, an offset date-time, or a plain date (taken as UTC midnight). */
        fun instant(text: String?): Instant? {
            if (text.isNullOrEmpty()) return null
            // Tries each format in turn; a bare date fails the first two and becomes midnight UTC.
            // Text matching none gives null.
            return runCatching { Instant.parse(text) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
                ?: runCatching { LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
        }
    }
}
