package com.bradania.check.desktop.family

import com.bradania.check.engine.Reference
import com.bradania.family.CheckLayout
import com.bradania.family.CheckTextAnswer
import com.bradania.family.PaperRef
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FamilyFolderTest {
    private val root = createTempDirectory("family").toFile()
    private val family = DesktopFamilyFolder(File(root, "family"))

    @AfterTest
    fun clean() {
        root.deleteRecursively()
    }

    @Test
    fun `as a check starts, the exchange asks the readers, and hands the engine the text they found`() {
        family.writeApp("1.0.0")
        family.write(File(family.dir, DesktopFamilyFolder.appName("zotero")), "{}", ownerOnly = false)
        val text = DesktopFamilyText.forThisPc(family, File(root, "data"))
        val references = listOf(
            Reference("smith", doi = "10.1000/xyz", familyRef = "zotero:1:ABCD"),
            Reference("other", doi = "10.1000/none", familyRef = "mendeley:1:X"),
        )
        val now = Instant.parse("2026-01-01T00:00:00Z")
        assertEquals(emptyList(), text.forCheck(references, family, now))
        val folder = FamilyTextFolder(family)
        val request = folder.requests().single()
        assertEquals(listOf(PaperRef.parse("zotero:1:ABCD"), null), request.papers.map { it.ref })

        // The reader answers with a ready text.
        val paper = """{"ref":"zotero:1:ABCD","contentSha1":"abc","doi":"10.1000/XYZ","pages":["Page one."]}"""
        File(folder.editionDir("zotero"), "texts/abcd.json").apply { parentFile.mkdirs() }.writeText(paper)
        File(family.checkDir, CheckLayout.answer("zotero", request.id)).apply { parentFile.mkdirs() }.writeText(
            """{"request":"${request.id}","edition":"zotero","updatedAt":"2026-01-01T00:01:00Z","complete":false,
               "papers":[{"index":0,"status":"ready","ref":"zotero:1:ABCD","contentSha1":"abc","file":"texts/abcd.json"},
                         {"index":1,"status":"not_in_library"}]}""",
        )
        val input = text.forCheck(references, family, now.plusSeconds(60)).single()
        assertEquals("smith", input.key)
        assertEquals(paper, input.pageTexts)
        // The answer is not complete, so its request stays; nothing new was asked.
        assertEquals(listOf(request.id), folder.requests().map { it.id })

        // An index that cannot be read makes no stored text an orphan.
        val shelf = File(root, "data/family-texts")
        File(shelf, "index.json").writeText("{")
        FamilyTextShelf(shelf).prune(now)
        assertEquals(2, shelf.list()!!.size)
    }

    @Test
    fun `files are written whole, owner-only where asked, and a failed write reports false`() {
        val target = File(family.checkDir, "trails/a.json")
        assertTrue(DesktopFamilyFolder.writeWhole(target, "one", ownerOnly = true))
        assertTrue(DesktopFamilyFolder.writeWhole(target, "two", ownerOnly = true))
        assertEquals("two", target.readText())
        assertEquals(listOf("a.json"), target.parentFile.list()!!.toList())
        if (DesktopFamilyFolder.posix(target.toPath())) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())))
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(family.checkDir.toPath())))
        }
        // A parent that is a file cannot hold the target.
        assertFalse(DesktopFamilyFolder.writeWhole(File(target, "b.json"), "x", ownerOnly = false))
        assertEquals("two", target.readText())
    }

    @Test
    fun `trail summaries are kept under their manuscript id only when it is a safe one`() {
        assertEquals("M-1", family.writeTrailSummary("""{"manuscript":{"id":"M-1"},"checks":3}"""))
        assertNull(family.writeTrailSummary("""{"manuscript":{"id":"../escape"}}"""))
        assertNull(family.writeTrailSummary("not json"))
        assertEquals(setOf("M-1"), family.trailSummaryIds())
        family.removeTrailSummary("M-1")
        assertEquals(emptySet(), family.trailSummaryIds())
    }

    @Test
    fun `answers and paper files that walk out of their edition are refused`() {
        val folder = FamilyTextFolder(family)
        val base = File(root, "edition")
        listOf("", "/etc/passwd", "a/../b", "..", ".hidden", "a\\b", "c:x", "a//b").forEach {
            assertNull(FamilyTextFolder.resolve(it, base), it)
        }
        assertEquals(File(base, "texts/a.json"), FamilyTextFolder.resolve("texts/a.json", base))
        assertNull(folder.answer("Zotero", "REQ-1"))
        val item = CheckTextAnswer.Item(0, CheckTextAnswer.Status.READY, PaperRef.parse("zotero:1:A"), "abc", "../x.json")
        assertEquals(FamilyTextFolder.TextFailure.BAD_PATH, (folder.text("zotero", item).exceptionOrNull() as FamilyTextFolder.TextException).failure)
    }
}
