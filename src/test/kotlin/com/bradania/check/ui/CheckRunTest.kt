package com.bradania.check.ui

import com.bradania.check.TestPlatform
import com.bradania.check.app.AppPaths
import com.bradania.check.app.ClaimBucket
import com.bradania.check.app.ClaimGrouping
import com.bradania.check.app.DecisionStatus
import com.bradania.check.app.FakeEngine
import com.bradania.check.app.FileTrailLocation
import com.bradania.check.app.ManuscriptSource
import com.bradania.check.app.RecentManuscript
import com.bradania.check.app.TrailDocument
import com.bradania.check.app.TrailDecisions
import com.bradania.check.app.TrailLocation
import com.bradania.check.app.TrailMove
import com.bradania.check.app.TrailPlacement
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** The manuscript jobs through CheckModel, ManuscriptSession and CheckRun on FakeEngine and the bundled sample. */
class CheckRunTest {
    private val dir: File = Files.createTempDirectory("ui-test").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @kotlin.test.AfterTest
    fun end() {
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun `the sample's run finishes with every claim in a bucket`() {
        val model = model()
        model.openSample()
        val run = finished(model)
        assertTrue(run.results.all { it != null })
        assertEquals(run.results.indices.toList(), run.groups.flatMap { it.indices }.sorted())
        assertNotNull(run.health)
        assertTrue(run.papers.isNotEmpty())
    }

    @Test
    fun `a decision is written to the trail and read back by a rerun`() {
        val model = model()
        model.openSample()
        val run = finished(model)
        val result = run.results[0]!!
        run.decide(result, DecisionStatus.ACCEPTED, " fits ")
        assertEquals(ClaimBucket.CONFIRMED, run.bucket(0))
        val file = File(model.platform.paths.samples, TrailDocument.fileName("main.tex"))
        val hash = TrailDecisions.claimHash(result)
        waitFor("the decision in the trail") {
            TrailDocument.read(file.takeIf { it.isFile }?.readText())?.decisions()?.get(hash)?.status == DecisionStatus.ACCEPTED
        }

        model.session!!.rerun()
        waitFor("a new run") { model.session!!.run.let { it != null && it !== run } }
        val again = finished(model)
        assertEquals("fits", again.decision(again.results[0]!!)?.note)
        assertEquals(ClaimBucket.CONFIRMED, again.bucket(0))
    }

    @Test
    fun `next open claim skips decided claims and wraps`() {
        val model = model()
        model.openSample()
        val run = finished(model)
        val open = run.results.indices.filter { run.bucket(it) in ClaimGrouping.OPEN }
        assertTrue(open.size >= 2)
        val first = open.first()
        val n = run.next(first)!!
        assertEquals(open[1], n)
        run.decide(run.results[n]!!, DecisionStatus.REJECTED)
        assertNotEquals(n, run.next(first))
        // From the last open claim the search wraps to the first.
        assertEquals(first, run.next(open.last()))
    }

    @Test
    fun `the free line shows three results unless Pro`() {
        val model = model(LaunchOptions(sampleFreeLine = true))
        model.openSample()
        val run = finished(model)
        val free = run.freeLine(model.isPro, model.session!!.isSample)
        val all = run.results.indices.toList()
        assertEquals(3, all.count { free.shows(it) })
        assertEquals(all.size - 3, free.lockedCount(all))

        val pro = model(LaunchOptions(sampleFreeLine = true, pro = true))
        pro.openSample()
        val proRun = finished(pro)
        assertFalse(proRun.freeLine(pro.isPro, true).isLimited)
    }

    @Test
    fun `the early health report is kept while the own-key card waits, and a decline judges without the key`() {
        val model = model()
        val settings = model.ownKeySettings
        settings.saveKey("sk-ant-test-key", settings.provider)
        settings.setEnabled(true)
        model.openSample()
        waitFor("the consent card") { model.session?.run?.phase == CheckRun.Phase.Confirming }
        val waiting = model.session!!.run!!
        waitFor("the early health report") { waiting.health != null }
        assertEquals(CheckRun.Phase.Confirming, waiting.phase)

        waiting.declineOwnKey()
        waitFor("the run without the key") { model.session!!.run !== waiting }
        val run = finished(model)
        assertNull(run.ownKey)
    }

    @Test
    fun `the trail moves from the app into a checked folder beside the manuscript`() {
        val documents = TestDocuments()
        val model = model(documents = documents)
        val folder = copyOfSample()
        model.open(listOf(folder.path), folder = true)
        val run = finished(model)
        val session = model.session!!
        assertTrue(session.recent.trailInApp)
        assertTrue(session.offersTrailFolder)
        val inApp = File(model.platform.paths.manuscript(session.recent.id), TrailDocument.fileName("main.tex"))
        run.decide(run.results[0]!!, DecisionStatus.ACCEPTED)
        waitFor("the trail in the app") { inApp.isFile }

        // A provider that throws counts as an unwritable folder.
        documents.check = { throw IOException("no access") }
        session.useTrailFolder(folder.path)
        waitFor("the notice") { session.trailFolderNotice != null }
        assertEquals(ManuscriptSession.TrailFolderNotice.Unwritable, session.trailFolderNotice)

        documents.check = { TrailPlacement.FolderCheck.OK }
        session.useTrailFolder(folder.path)
        waitFor("the move") { session.trailMoved != null }
        // The idle run is pointed at the moved trail after the move is reported.
        val besideFile = File(folder, TrailDocument.fileName("main.tex"))
        waitFor("the run on the moved trail") { run.trailLocation.id == besideFile.absolutePath }
        assertEquals(TrailMove.Outcome.MOVED, session.trailMoved)
        assertFalse(session.recent.trailInApp)
        assertFalse(inApp.exists())
        val beside = TrailDocument.read(besideFile.readText())
        assertEquals(DecisionStatus.ACCEPTED, beside?.decisions()?.get(TrailDecisions.claimHash(run.results[0]!!))?.status)

        // A trail that has no check for the decided claim leaves the decision in memory.
        val other = File(dir, "other.json").apply { writeText(TrailDocument.of(JsonObject(beside!!.json + ("checks" to JsonArray(emptyList())))).encoded()) }
        run.relocate(FileTrailLocation(other))
        waitFor("the other trail") { run.trail?.checks?.isEmpty() == true }
        assertEquals(DecisionStatus.ACCEPTED, run.decision(run.results[0]!!)?.status)
    }

    @Test
    fun `a manuscript the engine cannot read fails with the unreadable message`() {
        val model = model(documents = TestDocuments())
        val folder = copyOfSample()
        File(folder, "main.tex").appendText("\nAnother sentence.\n")
        model.open(listOf(folder.path), folder = true)
        waitFor("the failure") { model.session?.state is ManuscriptSession.State.Failed }
        assertEquals(model.texts.t("open.error.unreadable"), (model.session!!.state as ManuscriptSession.State.Failed).message)
    }

    @Test
    fun `--showCompare opens only a claim the run has`() {
        val model = model(LaunchOptions(showCompare = -1))
        model.openSample()
        val run = finished(model)
        val selected = mutableStateOf<Int?>(null)
        autoOpenCompare(model, run, wide = false, selected)
        assertEquals(listOf<Route>(Route.Manuscript), model.stack.toList())

        val shown = model(LaunchOptions(showCompare = 1))
        shown.openSample()
        val shownRun = finished(shown)
        autoOpenCompare(shown, shownRun, wide = true, selected)
        assertEquals(1, selected.value)
        selected.value = null
        autoOpenCompare(shown, shownRun, wide = false, selected)
        assertEquals(Route.Compare(1), shown.stack.last())
    }

    private fun model(launch: LaunchOptions = LaunchOptions(), documents: Documents = TestDocuments()): CheckModel =
        CheckModel(TestPlatform(File(dir, "app-${System.nanoTime()}"), launch, documents, scope), scope)

    private fun copyOfSample(): File {
        val source = FakeEngine.installSample(AppPaths(File(dir, "c"), File(dir, "d"), File(dir, "e")))
        return File(dir, "manuscript-${System.nanoTime()}").apply {
            mkdirs()
            source.main.copyTo(File(this, "main.tex"))
            source.bibs.forEach { it.copyTo(File(this, it.name)) }
        }
    }

    private fun finished(model: CheckModel): CheckRun {
        waitFor("a finished run") { model.session?.run?.phase is CheckRun.Phase.Finished }
        return model.session!!.run!!
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Hands out the folder it is given; the trail sits in the recent entry's chosen folder, if any. */
    private class TestDocuments : Documents {
        var check: (String) -> TrailPlacement.FolderCheck = { TrailPlacement.FolderCheck.OK }

        override fun pick(kind: PickKind, initialUri: String?, done: (List<String>) -> Unit) = done(emptyList())

        override suspend fun open(uris: List<String>, folder: Boolean, work: File): OpenedManuscript {
            val root = File(uris.single())
            return OpenedManuscript(ManuscriptSource.fromFolder(root), RecentManuscript.OpenedAs.FILES, uris, root.name, "main.tex")
        }

        override suspend fun reopen(recent: RecentManuscript, work: File): OpenedManuscript = open(recent.uris, true, work)

        override fun trailBeside(recent: RecentManuscript, opened: OpenedManuscript): TrailLocation? =
            recent.trailFolder?.let { FileTrailLocation(File(it, TrailDocument.fileName(opened.anchorName))) }

        override fun checkTrailFolder(folderUri: String, recent: RecentManuscript, opened: OpenedManuscript) = check(folderUri)

        override fun keep(folderUri: String) {}

        override suspend fun copyFile(uri: String, to: File) {
            File(uri).copyTo(to, overwrite = true)
        }

        override suspend fun copyPdfs(folderUri: String, to: File) {}
    }
}
