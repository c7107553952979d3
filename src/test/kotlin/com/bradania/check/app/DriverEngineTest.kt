package com.bradania.check.app

import com.bradania.check.engine.CatalogInput
import com.bradania.check.engine.OwnKeyReport
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import com.bradania.check.engine.CheckEngine as CoreEngine

class DriverEngineTest {
    private val dir: File = Files.createTempDirectory("driver").toFile()
    private val main = File(dir, "paper.md").apply { writeText("Cats purr [@smith].") }

    /** Every request the core received, decoded. */
    private val sent = mutableListOf<JsonObject>()

    /** Lends the core nothing. */
    private val noTools = object : DriverEngine.Tools {
        override val http = null
        override val pdfs = null
        override fun localJudge() = null
        override fun ownKey(use: OwnKeyAccess.Use, stopped: () -> Boolean) = null
        override fun catalogs() = emptyList<CatalogInput>()
    }

    /** A core that reads the manuscript and answers the session ops from [session]. */
    private fun engine(tools: DriverEngine.Tools = noTools, session: (op: String, request: JsonObject) -> String) = DriverEngine(
        CoreEngine { bytes ->
            val request = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
            synchronized(sent) { sent += request }
            when (val op = request["op"]!!.jsonPrimitive.content) {
                "manuscript.read" -> """{"format":"markdown","mainFile":"paper.md","claims":[$claim],"citedKeys":["smith"],
                    "references":[{"key":"smith","title":"Purring","doi":"10.1/p"}],"hasHealthInput":true}"""
                else -> session(op, request)
            }.toByteArray()
        },
        tools,
    )

    private val claim = """{"index":0,"text":"Cats purr.","works":[{"key":"smith"}],"location":{"file":"paper.md","line":1}}"""
    private fun result(stage: String, verdict: String) = """{"claim":$claim,"judgment":{"verdict":"$verdict"},"stage":"$stage","claimHash":"h0"}"""
    private val trail = JsonPrimitive("""{"schema_version":1,"checks":[{"id":"c001","claim_hash":"h0"}]}""")
    private val health = """{"items":[{"key":"smith","existence":"found"}],"online":true,"retryAfter":"60"}"""

    private fun request(loaded: LoadedManuscript, plan: JudgingPlan, ownKey: OwnKeyAccess.Use? = null) = CheckRequest(
        loaded, plan, PaperSourcesSpec(File(dir, "papers"), dir, null, dir), null, { true }, 8L shl 30, "1.0", "bibtex", ownKey,
    )

    private val rules = JudgingPlan(usesModel = false, reason = JudgingPlan.Reason.MODEL_OFF)

    private fun ops() = synchronized(sent) { sent.map { it["op"]!!.jsonPrimitive.content } }

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun aCheckThroughTheCoreEndsInFinishedWithTheResultsMapped() = runBlocking {
        val engine = engine { op, _ ->
            when (op) {
                "session.start" -> """{"idle":false,"events":[{"type":"started","claims":1,"mode":"rules"},
                    {"type":"ruled","index":0,"result":${result("rules", "needs_review")}}]}"""
                "session.step" -> """{"done":true,"trail":$trail,"events":[{"type":"finished","complete":true,
                    "results":[${result("final", "supported")}]}]}"""
                else -> "{}"
            }
        }
        val loaded = engine.load(ManuscriptSource(ManuscriptSource.Kind.MARKDOWN, main, emptyList(), dir))
        assertEquals(listOf("smith"), loaded.claims.single().keys)
        assertEquals("Purring", loaded.referencesByKey["smith"]?.title)

        val events = engine.start(request(loaded, rules)).events.toList()

        assertEquals(CheckEvent.Started(1, CheckMode.RULES), events[0])
        val ruled = assertIs<CheckEvent.Ruled>(events[1]).result
        assertEquals(Verdict.NEEDS_REVIEW to Stage.RULES, ruled.judgment.verdict to ruled.stage)
        val outcome = assertIs<CheckEvent.Finished>(events.last()).outcome
        assertEquals(listOf(Verdict.SUPPORTED to Stage.FINAL), outcome.results.map { it.judgment.verdict to it.stage })
        assertTrue(outcome.complete)
        assertEquals(listOf("h0"), outcome.trail?.checks?.map { it.claimHash })
        // The manuscript goes to the core with its text; the judge is the rules.
        val start = sent.first { it["op"]!!.jsonPrimitive.content == "session.start" }
        assertEquals("Cats purr [@smith].", start["manuscript"]!!.jsonObject["text"]!!.jsonPrimitive.content)
        assertEquals("rules", start["judge"]!!.jsonObject["kind"]!!.jsonPrimitive.content)
    }

    @Test
    fun aReferenceCheckReportGoesBackToTheCoreAsItCame() = runBlocking {
        val engine = engine { op, _ -> if (op == "session.start") """{"done":true,"health":$health}""" else "{}" }
        val loaded = engine.load(ManuscriptSource(ManuscriptSource.Kind.MARKDOWN, main, emptyList(), dir))
        val report = engine.referenceCheck(request(loaded, rules))!!
        assertEquals("found", report.items.single().existence)

        sent.clear()
        engine.start(request(loaded, rules), precomputedHealth = report).events.toList()
        val start = sent.first { it["op"]!!.jsonPrimitive.content == "session.start" }
        // retryAfter is not in the app's report: the raw JSON was kept, not the report re-encoded.
        assertEquals(Json.parseToJsonElement(health), start["health"]!!.jsonObject["report"])
    }

    @Test
    fun theManuscriptIsReadWithTheReadersCatalogues() = runBlocking {
        val tools = object : DriverEngine.Tools by noTools {
            override fun catalogs() = listOf(CatalogInput("{}", "zotero"))
        }
        engine(tools) { _, _ -> "{}" }.load(ManuscriptSource(ManuscriptSource.Kind.MARKDOWN, main, emptyList(), dir))
        // The core matches the references to the catalogues' items (familyRef), which the family text requests name.
        assertEquals("zotero", sent.single()["catalogs"]!!.jsonArray.single().jsonObject["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun ownKeyReportTokensReadIntoFailures() {
        val report = engine { _, _ -> "{}" }.report(
            OwnKeyReport(answered = 3, failures = mapOf("rateLimited" to 2, "somethingNew" to 1), stoppedBy = "billing", capUSD = 5.0),
        )
        assertEquals(OwnKeyRunReport(answered = 3, failures = mapOf(OwnKeyFailure.RATE_LIMITED to 2), stoppedBy = OwnKeyFailure.BILLING, capUSD = 5.0), report)
    }

    @Test
    fun quoteStopsAtTheFirstStepCarryingAQuote() = runBlocking {
        val quote = """{"modelName":"Claude","estimate":{"usd":0.05,"upperUSD":0.08},"sentences":1,"papers":1,"reused":0,"limitUSD":5,"capUSD":5}"""
        val engine = engine { op, _ ->
            when (op) {
                "session.start" -> """{"idle":false}"""
                "session.step" -> """{"idle":false,"phase":{"name":"confirming"},"quote":$quote}"""
                else -> "{}"
            }
        }
        val loaded = engine.load(ManuscriptSource(ManuscriptSource.Kind.MARKDOWN, main, emptyList(), dir))
        val provider = OwnKeyProviders.ANTHROPIC
        val use = OwnKeyAccess.Use(provider, provider.defaultModel, "sk-ant-test")
        val plan = JudgingPlan(use.engine, usesModel = true, reason = JudgingPlan.Reason.MODEL)

        val got = engine.quote(request(loaded, plan, use))!!

        assertEquals(listOf(0.05, 0.08, 5.0), listOf(got.estimateUSD, got.upperUSD, got.capUSD))
        assertEquals(provider.id, got.providerId)
        // One step brought the quote; the run went no further and was stopped and closed.
        assertEquals(listOf("manuscript.read", "session.start", "session.step", "session.stop", "session.close"), ops())
        assertEquals("ownKey", sent[1]["judge"]!!.jsonObject["kind"]!!.jsonPrimitive.content)
    }
}
