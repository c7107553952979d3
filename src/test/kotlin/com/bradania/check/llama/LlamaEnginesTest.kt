package com.bradania.check.llama

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LlamaEnginesTest {
    @Test
    fun theChainTriesVulkanThenCpuThenHostUnlessOneIsForced() {
        assertEquals(
            listOf(LlamaEngines.Engine.VULKAN, LlamaEngines.Engine.CPU, LlamaEngines.Engine.HOST),
            LlamaEngines.order(null),
        )
        assertEquals(listOf(LlamaEngines.Engine.CPU), LlamaEngines.order(LlamaEngines.Engine.of(" CPU ")))
        assertNull(LlamaEngines.Engine.of("metal"))
    }

    @Test
    fun aStepThatDiesLeavesItsMarkerAndStopsThatEngineOnly() {
        val dir = Files.createTempDirectory("guard").toFile()
        LlamaGuard.directory = dir
        try {
            val seen = LlamaGuard.guarded("load", "vulkan") { LlamaGuard.diedIn("vulkan") }
            assertEquals("load", seen)
            assertFalse(LlamaGuard.stopped("vulkan"))
            assertFailsWith<IllegalStateException> { LlamaGuard.guarded("decode", "cpu") { error("thrown") } }
            assertFalse(LlamaGuard.stopped("cpu"))

            // A process that died inside the step never deleted the marker.
            File(dir, "judge-engine-vulkan.marker").writeText("devices")
            assertTrue(LlamaGuard.stopped("vulkan"))
            assertFalse(LlamaGuard.stopped("cpu"))
            LlamaGuard.reset()
            assertFalse(LlamaGuard.stopped("vulkan"))
        } finally {
            LlamaGuard.directory = null
            dir.deleteRecursively()
        }
    }

    @Test
    fun everyCoreMustListTheEngineFlags() {
        val full = "flags\t\t: fpu avx2 fma f16c bmi2 sse4_2"
        assertEquals(true, LlamaEngines.cpuinfoHasEngineFlags("$full\n$full\n"))
        assertEquals(false, LlamaEngines.cpuinfoHasEngineFlags("$full\nflags : fpu avx2 fma\n"))
        assertNull(LlamaEngines.cpuinfoHasEngineFlags("model name : an ARM core\n"))
    }
}
