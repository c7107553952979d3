package com.bradania.check.desktop

import com.bradania.check.ui.CheckModel
import com.bradania.check.ui.CheckRun
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.test.Test

class ScratchSampleRunTest {
    @Test
    fun sampleOnTheRealPath() {
        System.setProperty("check.nativeDir", "/work/main/native")
        val root = Files.createTempDirectory("scratch-sample").toFile()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val launch = DesktopLaunch.parse(listOf("--skipWelcome"), null)
            val folders = DesktopFolders(File(root, "config"), File(root, "data"))
            val platform = DesktopPlatform(launch, false, folders, scope, env = { null }, observability = false)
            val model = CheckModel(platform, scope)
            platform.texts = { model.texts }
            model.start()
            println("ENGINE " + model.engine::class.qualifiedName)
            model.openSample()
            val end = System.currentTimeMillis() + 120_000
            while (model.session?.run?.phase !is CheckRun.Phase.Finished) {
                check(System.currentTimeMillis() < end) { "timed out: ${model.session?.state} ${model.session?.run?.phase}" }
                Thread.sleep(50)
            }
            val run = model.session!!.run!!
            println("PHASE " + run.phase)
            println("PAPERS " + run.papers)
            println("HEALTH " + run.health)
            run.results.forEachIndexed { i, r ->
                println("CLAIM $i ${r?.judgment?.verdict} issues=${r?.judgment?.issues} conf=${r?.judgment?.confidence} :: ${r?.claim}")
                println("   EVIDENCE ${r?.judgment?.evidence}")
                println("   BUCKET ${run.bucket(i)}")
            }
            File(platform.paths.samples, "papers").listFiles()?.forEach { println("PAPERFILE ${it.name} ${it.length()}") }
        } finally {
            scope.cancel()
            root.deleteRecursively()
        }
    }
}
