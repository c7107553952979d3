package com.bradania.check.engine

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CheckDriverTest {
    /** Every request the core received, decoded. */
    private val sent = mutableListOf<JsonObject>()

    /** A core that records each request and answers start with [start] and a step with done. */
    private fun core(start: String) = CheckEngine { bytes ->
        val request = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        synchronized(sent) { sent += request }
        when (request["op"]!!.jsonPrimitive.content) {
            "session.start" -> start
            "session.step" -> """{"done":true,"phase":{"name":"finished","complete":true}}"""
            "manuscript.read" -> """{"format":"markdown","mainFile":"paper.md"}"""
            else -> "{}"
        }.toByteArray()
    }

    private fun steps() = synchronized(sent) { sent.filter { it["op"]!!.jsonPrimitive.content == "session.step" } }

    private val manuscript = StartRequest(ManuscriptInput(main = "paper.md", text = "A claim [1]."))

    @Test
    fun checkLoopAnswersTheCoresHttpRequestInTheNextStep() = runBlocking {
        val http = object : HttpGetter {
            override suspend fun get(request: HttpRequest) = HttpReply(200, body = "got ${request.url}")
        }
        val engine = core("""{"idle":true,"requests":{"http":[{"id":"h1","url":"http://127.0.0.1/doi"}]}}""")
        val states = CheckDriver(engine, Outside(http = http), CheckDriver.Options(session = "s1")).run(manuscript).toList()

        assertTrue(states.last().done)
        assertEquals(Phase.Finished(complete = true), states.last().phase)
        val start = sent.first()
        assertEquals("s1", start["session"]!!.jsonPrimitive.content)
        assertEquals("paper.md", start["manuscript"]!!.jsonObject["main"]!!.jsonPrimitive.content)
        val answer = steps().single()["answers"]!!.jsonObject["http"]!!.jsonArray.single().jsonObject
        assertEquals("h1", answer["id"]!!.jsonPrimitive.content)
        assertEquals("got http://127.0.0.1/doi", answer["body"]!!.jsonPrimitive.content)
    }

    @Test
    fun ownKeyAnswersAreFiledUnderOwnKeyInBothModes() {
        val ask = """{"idle":true,"requests":{"ownKey":[{"id":"k1","url":"http://127.0.0.1/v1","keyHeader":"x-api-key","body":"{}"}]}}"""
        val refused = object : OwnKeySender {
            override suspend fun send(request: OwnKeyRequest): HttpReply = throw OwnKeyNotSent("limit")
        }
        for (deterministic in listOf(false, true)) {
            sent.clear()
            runBlocking {
                CheckDriver(core(ask), Outside(ownKey = refused), CheckDriver.Options(deterministic = deterministic)).steps(manuscript).toList()
            }
            val answers = steps().single()["answers"]!!.jsonObject
            assertNull(answers["http"], "deterministic=$deterministic")
            val answer = answers["ownKey"]!!.jsonArray.single().jsonObject
            assertEquals("not_sent", answer["kind"]!!.jsonPrimitive.content)
            assertEquals("limit", answer["reason"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun requestsCarryTheEnvelopeBeforeTheBody() {
        val engine = core("{}")
        engine.start("s2", manuscript)
        engine.readManuscript(manuscript)
        engine.stop("s2")
        val (start, read, stop) = sent
        assertEquals(listOf("api", "op", "session", "manuscript"), start.keys.toList())
        assertEquals(2, start["api"]!!.jsonPrimitive.content.toInt())
        assertEquals("session.start", start["op"]!!.jsonPrimitive.content)
        // manuscript.read runs without a session, so the key is left out.
        assertEquals(listOf("api", "op", "manuscript"), read.keys.toList())
        assertEquals("manuscript.read", read["op"]!!.jsonPrimitive.content)
        assertEquals(mapOf("api" to "2", "op" to "session.stop", "session" to "s2"), stop.mapValues { it.value.jsonPrimitive.content })
    }

    @Test
    fun reduceKeepsUnjudgedClaimsAsNullsUntilFinished() {
        fun result(i: Int) = """{"claim":{"index":$i,"text":"t$i","location":{"file":"paper.md"}},"judgment":{"verdict":"supported"},"claimHash":"c$i"}"""
        fun output(events: String) = CoreJson.json.decodeFromString(StepOutput.serializer(), """{"events":$events}""")
        var state = CheckDriver.reduce(CheckState("s"), output("""[{"type":"started","claims":3},{"type":"ruled","index":1,"result":${result(1)}}]"""))
        assertEquals(listOf(null, "c1", null), state.results.map { it?.claimHash })
        state = CheckDriver.reduce(state, output("""[{"type":"finished","results":[${result(0)},${result(1)},${result(2)},${result(3)}]}]"""))
        assertEquals(listOf("c0", "c1", "c2", "c3"), state.results.map { it?.claimHash })
    }
}
