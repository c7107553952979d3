package com.bradania.check.engine

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class CheckEngine(private val core: CheckCoreCall) {
    private val json = CoreJson.json
    /**
     * Used only for Reference in paper, so fields left at their default values are still sent
     * rather than dropped.
     */
    private val withDefaults = Json(json) { encodeDefaults = true }

    /** Run one wire request and return the JSON reply bytes. */
    fun raw(request: JsonObject): ByteArray =
        core.call(json.encodeToString(JsonObject.serializer(), request).toByteArray())

    /** Decode a reply into the wanted type. */
    fun <T> decode(
        serializer: KSerializer<T>,
        bytes: ByteArray,
    ): T = json.decodeFromString(serializer, bytes.decodeToString())

    /**
     * Build a request envelope (`api`, `op`, optional `session`) followed by
     * the body's own fields.
     */
    private fun <T> request(
        op: String,
        session: String?,
        serializer: KSerializer<T>,
        body: T,
    ): JsonObject {
        // Throws if the body does not encode to a JSON object.
        val fields = json.encodeToJsonElement(serializer, body).jsonObject
        return buildJsonObject {
            put("api", 2)
            put("op", op)
            // A null session leaves the key out entirely, as manuscript.read does.
            if (session != null) put("session", session)
            // Body fields are added after the envelope, so a body field named api, op or session
            // replaces the envelope value.
            fields.forEach { (key, value) -> put(key, value) }
        }
    }

    /** Start a check on the manuscript. */
    fun start(
        session: String,
        request: StartRequest,
    ): StepBytes = StepBytes(raw(request("session.start", session, StartRequest.serializer(), request)))

    /** Send one message in; decode the reply lazily via [StepBytes.output]. */
    fun step(
        session: String,
        input: StepInput,
    ): StepBytes = StepBytes(raw(request("session.step", session, StepInput.serializer(), input)))

    /** Stop the session. */
    fun stop(session: String) {
        // The reply is ignored, so a stop call returns nothing to the caller.
        raw(buildJsonObject {
            put("api", 2)
            put("op", "session.stop")
            put("session", session)
        })
    }

    /** Close the session. */
    fun close(session: String) {
        raw(buildJsonObject {
            put("api", 2)
            put("op", "session.close")
            put("session", session)
        })
    }

    /** View the current paper state for [reference]. */
    fun paper(
        session: String,
        reference: Reference,
    ): PaperResult =
        decode(
            PaperResult.serializer(),
            raw(
                buildJsonObject {
                    put("api", 2)
                    put("op", "session.paper")
                    put("session", session)
                    put("reference", withDefaults.encodeToJsonElement(Reference.serializer(), reference))
                },
            ),
        )

    /** Read manuscript info for a request, without a session. */
    fun readManuscript(request: StartRequest): ManuscriptInfo =
        decode(ManuscriptInfo.serializer(), raw(request("manuscript.read", null, StartRequest.serializer(), request)))

    /** Apply decisions to a trail. */
    fun decide(
        trail: String,
        decisions: List<DecisionInput>,
    ): TrailResult =
        decode(
            TrailResult.serializer(),
            raw(
                buildJsonObject {
                    put("api", 2)
                    put("op", "trail.decide")
                    put("trail", trail)
                    put("decisions", json.encodeToJsonElement(ListSerializer(DecisionInput.serializer()), decisions))
                },
            ),
        )

    /** Merge two trails. */
    fun mergeTrails(
        theirs: String,
        mine: String,
    ): TrailResult =
        decode(
            TrailResult.serializer(),
            raw(
                buildJsonObject {
                    put("api", 2)
                    put("op", "trail.merge")
                    put("theirs", theirs)
                    put("mine", mine)
                },
            ),
        )

    /** Summarize a trail. */
    fun trailSummary(trail: String): TrailSummaryResult =
        decode(
            TrailSummaryResult.serializer(),
            raw(
                buildJsonObject {
                    put("api", 2)
                    put("op", "trail.summary")
                    put("trail", trail)
                },
            ),
        )

    /** Convert PDF lines to text. */
    fun pdfText(
        lines: PdfLines,
        superscripts: Boolean = false,
    ): PdfTextResult =
        decode(
            PdfTextResult.serializer(),
            raw(
                buildJsonObject {
                    put("api", 2)
                    put("op", "pdf.text")
                    put("lines", json.encodeToJsonElement(PdfLines.serializer(), lines))
                    // Always sent, even when false, so the engine never relies on its own default.
                    put("superscripts", superscripts)
                },
            ),
        )

    /** Query the engine version. */
    fun version(): VersionInfo =
        decode(
            VersionInfo.serializer(),
            raw(
                buildJsonObject {
                    // This request carries no api field, unlike every other request here.
                    put("op", "version")
                },
            ),
        )

    /**
     * The raw reply of a start or step call. The [StepOutput] is decoded
     * lazily, once, on first [output] access.
     */
    inner class StepBytes(val bytes: ByteArray) {
        // Decoding runs on first read, so a bad reply fails there, not in start or step. The lazy
        // delegate is synchronized, so decoding runs once even across threads.
        val output: StepOutput by lazy { decode(StepOutput.serializer(), bytes) }
    }
}
