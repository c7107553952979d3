package com.bradania.check.desktop

import com.bradania.check.app.FakeEngine
import com.bradania.check.ui.CheckModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DesktopStartTest {
    @Test
    fun theLaunchFlagsReachAModelThatStartsOnTheFakeEngine() {
        val root = Files.createTempDirectory("desktop").toFile()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        try {
            val launch = DesktopLaunch.parse(listOf("--fakeEngine", "--skipWelcome"), "--lang=en --tab=papers")
            val folders = DesktopFolders(File(root, "config"), File(root, "data"))
            val platform = DesktopPlatform(launch, false, folders, scope, env = { null }, observability = false)
            val model = CheckModel(platform, scope)
            platform.texts = { model.texts }
            model.start()

            assertIs<FakeEngine>(model.engine)
            assertEquals("papers", model.launch.tab)
            assertFalse(model.showsWelcome)
            assertEquals("en", model.texts.language.id)
            // The launch language is written into the settings file of the given folder.
            assertTrue(File(root, "config/settings.properties").isFile)
        } finally {
            scope.cancel()
            root.deleteRecursively()
        }
    }
}
