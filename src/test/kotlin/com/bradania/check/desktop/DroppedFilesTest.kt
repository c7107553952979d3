package com.bradania.check.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DroppedFilesTest {
    private val root = Files.createTempDirectory("drop").toFile()
    private val folder = File(root, "paper").apply { mkdirs() }
    private val tex = File(root, "Main.TEX").apply { writeText("x") }
    private val png = File(root, "figure.png").apply { writeText("x") }

    @AfterTest
    fun clean() {
        root.deleteRecursively()
    }

    @Test
    fun aLoneFolderOpensAsAFolder() {
        assertEquals(DroppedFiles.Opening(listOf(folder.absolutePath), folder = true), DroppedFiles.toOpen(listOf(folder)))
    }

    @Test
    fun besideAnythingElseOnlyTheDocumentsOpen() {
        assertEquals(DroppedFiles.Opening(listOf(tex.absolutePath), folder = false), DroppedFiles.toOpen(listOf(folder, tex, png)))
        assertNull(DroppedFiles.toOpen(listOf(folder, png)))
        assertNull(DroppedFiles.toOpen(listOf(File(root, "gone.tex"))))
    }
}
