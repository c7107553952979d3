package com.bradania.check.core

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NativeFoldersTest {
    @Test
    fun locatePrefersThePlatformFolderOfTheNativeDir() {
        val root = Files.createTempDirectory("native").toFile()
        val name = System.mapLibraryName("NativeFoldersProbe")
        val previous = System.getProperty("check.nativeDir")
        System.setProperty("check.nativeDir", root.path)
        try {
            assertNull(NativeFolders.locate("NativeFoldersProbe"))
            File(root, name).writeText("root")
            assertEquals(File(root, name), NativeFolders.locate("NativeFoldersProbe"))
            File(root, NativeFolders.platform).mkdirs()
            File(File(root, NativeFolders.platform), name).writeText("platform")
            assertEquals(File(File(root, NativeFolders.platform), name), NativeFolders.locate("NativeFoldersProbe"))
        } finally {
            if (previous == null) System.clearProperty("check.nativeDir") else System.setProperty("check.nativeDir", previous)
            root.deleteRecursively()
        }
    }
}
