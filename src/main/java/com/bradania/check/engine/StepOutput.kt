/*
 * Carries one step's result back to the app as a serializable record; every field has a default,
 * so a bare StepOutput() is idle, not done, and has no error, and ownKeyReport is keyed ownKey in
 * JSON.
 */
package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Everything a step emits, back to the app.
 */
@Serializable
data class StepOutput(
    val api: Int = 2,
    val session: String? = null,
    val step: Int = 0,
    val phase: PhaseJson? = null,
    val idle: Boolean = true,
    val wakeMs: Int? = null,
    val events: List<CheckEvent> = emptyList(),
    val health: JsonObject? = null,
    val trail: String? = null,
    val decisions: Map<String, UserDecision>? = null,
    val quote: OwnKeyQuote? = null,
    @SerialName("ownKey") val ownKeyReport: OwnKeyReport? = null,
    val reusedAnswers: Int = 0,
    val requests: Requests = Requests(),
    val done: Boolean = false,
    val declined: Boolean = false,
    val error: CoreError? = null,
    val healthCache: JsonObject? = null,
) {
    /**
     * Decodes health with CoreJson.json on every read, without caching; null when health is null,
     * and mismatched JSON throws from decoding.
     */
    val healthReport: HealthReport? get() =
        health?.let { CoreJson.json.decodeFromJsonElement(HealthReport.serializer(), it) }
}
