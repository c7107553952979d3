package com.bradania.check.app

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** The stand-in engine replays the bundled sample through the CheckEngine contract. */
class FakeEngineTest {
    private val dir: File = Files.createTempDirectory("fake-engine").toFile()
    private val paths = AppPaths(dir, dir, dir)
    private val engine = FakeEngine(pace = 0.0)

    @AfterTest
    fun end() { dir.deleteRecursively() }

    private fun request(loaded: LoadedManuscript, online: Boolean = true) = CheckRequest(
        loaded = loaded,
        plan = JudgingPlan.make(
            language = loaded.language, physicalMemory = 16_000_000_000,
            modelInstalled = true, modelEnabled = true,
        ),
        papers = PaperSourcesSpec(File(dir, "papers"), null, null, null),
        previousTrail = null,
        lookUpOnline = { online },
        deviceMemory = 16_000_000_000,
        toolVersion = "test",
        libraryType = "test",
    )

    @Test
    fun `the installed sample loads, runs and finishes with a trail of its claims`() = runBlocking {
        val loaded = engine.load(SampleManuscript.install(paths))
        val events = engine.start(request(loaded)).events.toList()

        assertEquals(CheckEvent.Started(loaded.claims.size, CheckMode.MODEL), events.first())
        assertEquals(loaded.claims.size, events.count { it is CheckEvent.Ruled })
        assertTrue(events.any { it is CheckEvent.Saved })
        val outcome = (events.last() as CheckEvent.Finished).outcome
        assertTrue(outcome.complete)
        assertEquals(loaded.claims.size, outcome.results.size)
        // Every result's claim is a check of the trail, so decisions land in it.
        val trail = outcome.trail!!
        val hashes = trail.checks.map { it.claimHash }.toSet()
        assertTrue(outcome.results.all { TrailDecisions.claimHash(it) in hashes })
        assertTrue(outcome.results.all { TrailDecisions.claimHash(it.claim.text, it.claim.keys) == it.claimHash })
        assertTrue(trail.manuscriptId != null && trail.runComplete == true)
        assertEquals(loaded.citedKeys.toSet(), engine.papers(request(loaded), outcome.results).map { it.key }.toSet())
    }

    @Test
    fun `offline, the retraction is left out and health is not checked`() = runBlocking {
        val loaded = engine.load(SampleManuscript.install(paths))
        val outcome = (engine.start(request(loaded, online = false)).events.toList().last() as CheckEvent.Finished).outcome
        assertTrue(outcome.results.none { it.judgment.has(Issue.RETRACTED) })
        assertTrue(outcome.health!!.items.all { it.existence == "not_checked" })
        assertFalse(outcome.health!!.online)
    }

    @Test
    fun `a stopped run finishes incomplete without saving`() = runBlocking {
        val loaded = engine.load(SampleManuscript.install(paths))
        val session = engine.start(request(loaded))
        val events = mutableListOf<CheckEvent>()
        session.events.collect { events += it; if (it is CheckEvent.Ruled) session.stop() }
        val outcome = (events.last() as CheckEvent.Finished).outcome
        assertFalse(outcome.complete)
        assertTrue(events.none { it is CheckEvent.Saved })
    }

    @Test
    fun `any other manuscript fails as unreadable`() = runBlocking {
        val other = File(dir, "main.tex").apply { writeText("\\documentclass{article}\n") }
        val failure = assertFailsWith<ManuscriptLoadFailure> {
            engine.load(ManuscriptSource(ManuscriptSource.Kind.LATEX, other, emptyList(), dir))
        }
        assertEquals(ManuscriptLoadFailure.Kind.UNREADABLE, failure.kind)
    }
}
