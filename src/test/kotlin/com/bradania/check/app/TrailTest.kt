package com.bradania.check.app

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The trail: decisions written and read back, merged, and moved beside the manuscript. */
class TrailTest {
    private val dir: File = Files.createTempDirectory("trail").toFile()

    @AfterTest
    fun end() { dir.deleteRecursively() }

    private fun trail(vararg checks: Pair<String, String>) = TrailDocument.parse(
        """{"schema_version": 1, "manuscript": {"id": "M1"}, "checks": [${
            checks.joinToString(",") { (id, hash) -> """{"id": "$id", "claim_hash": "$hash", "claim_text": "t $id", "cite_key": "k"}""" }
        }]}""",
    )!!

    @Test
    fun `a decision is written into its check and read back the same`() {
        val evidence = TrailDecisions.evidence(Paragraph(2, 3, text = "One. Two. Three green parks."), "green parks")
        val decision = TrailDecisions.decision(DecisionStatus.ACCEPTED, "  checked  ", evidence, Instant.parse("2026-01-02T03:04:05.678Z"))
        assertEquals("checked", decision.note)
        assertEquals("2026-01-02T03:04:05Z", decision.date)

        val doc = trail("c001" to "h1", "c002" to "h2").applying(decision, "h2")
        val read = TrailDocument.parse(doc.encoded())!!
        assertEquals(decision, read.decisions()["h2"])
        assertEquals(DecisionStatus.PENDING, read.decisions()["h1"]!!.status)
        assertTrue("\"status\" : \"accepted\"" in doc.encoded())
        assertEquals(2, read.checks.single { it.claimHash == "h2" }.decision.evidence!!.paragraph)
        // A pending decision carries no date and no evidence.
        assertNull(TrailDecisions.decision(DecisionStatus.PENDING, evidence = evidence).evidence)
    }

    @Test
    fun `a newer schema is refused and unreadable text reads as nothing`() {
        assertFailsWith<TrailDocument.NewerSchema> { TrailDocument.parse("""{"schema_version": 2}""") }
        assertNull(TrailDocument.read("""{"schema_version": 2}"""))
        assertNull(TrailDocument.read("not json"))
    }

    @Test
    fun `merging keeps the newer decision and numbers new checks in ASCII`() {
        val old = TrailDecisions.decision(DecisionStatus.REJECTED, now = Instant.parse("2026-01-01T00:00:00Z"))
        val new = TrailDecisions.decision(DecisionStatus.ACCEPTED, now = Instant.parse("2026-02-01T00:00:00Z"))
        val mine = trail("c001" to "h1", "c002" to "h2").applying(old, "h1")
        val theirs = trail("c001" to "h1", "c002" to "h3").applying(new, "h1")
        val before = Locale.getDefault()
        val merged = try {
            Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"))
            TrailMerge.merging(mine, theirs)
        } finally {
            Locale.setDefault(before)
        }
        assertEquals(DecisionStatus.ACCEPTED, merged.decisions()["h1"]!!.status)
        assertEquals(listOf("c001", "c002", "c003"), merged.checks.map { it.id })
    }

    @Test
    fun `the app's trail moves beside the manuscript, then merges with what is there`() {
        val inApp = FileTrailLocation(File(dir, "app/m.json"))
        val beside = FileTrailLocation(File(dir, "paper/main.tex.bradania-check.json"))
        assertTrue(inApp.write(trail("c001" to "h1").encoded()))
        assertEquals(TrailMove.Outcome.MOVED, TrailMove.move(inApp, beside))
        assertTrue(!inApp.exists() && beside.exists())

        inApp.write(trail("c001" to "h2").encoded())
        assertEquals(TrailMove.Outcome.MERGED, TrailMove.move(inApp, beside))
        assertEquals(setOf("h1", "h2"), TrailDocument.read(beside.read())!!.decisions().keys)
    }
}
