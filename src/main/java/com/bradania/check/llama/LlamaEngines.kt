package com.bradania.check.llama

import com.bradania.check.core.NativeFolders
import com.bradania.check.llama.LlamaRuntime.Binding
import com.sun.management.HotSpotDiagnosticMXBean
import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.management.ManagementFactory
import java.time.Instant

/**
 * The llama.cpp engine choice and the single door to the library.
 *
 * Choice order: Vulkan, CPU, host build, unless an engine is forced. An engine the guard has
 * stopped, a library that cannot be bound, or a Vulkan library that reports no GPU is skipped
 * and the chain moves on. The chosen engine is written to `judge-engine.log` in the guard directory.
 */
object LlamaEngines {

    /** Library base names, in [NativeFolders] terms. `HOST` is the plain host build. */
    enum class Engine(val baseName: String, val wire: String) {
        VULKAN("bradania_llama_vulkan", "vulkan"),
        CPU("bradania_llama_cpu", "cpu"),
        HOST("bradania_llama", "host");

        companion object {
            /** Parses the `check.llamaEngine` / `BRADANIA_LLAMA_ENGINE` wire names. */
            fun of(wire: String?): Engine? =
                entries.firstOrNull { it.wire == wire?.trim()?.lowercase() }
        }
    }

    /** A device reported by the bound engine library. */
    data class Device(
        val index: Int,
        val type: Int,
        val name: String,
        val description: String,
        val memoryFree: Long,
        val memoryTotal: Long
    ) {
        val isGpu: Boolean get() = type == 1 || type == 2
    }

    /** Forced engine for the process, null means the full choice chain. */
    val forced: Engine?
        get() = Engine.of(System.getProperty("check.llamaEngine") ?: System.getenv("BRADANIA_LLAMA_ENGINE"))

    /** Devices reported during the Vulkan probe's `backend_init`, empty unless that probe ran. */
    @Volatile var devices: List<Device> = emptyList()
        private set

    @Volatile private var chosen: Binding? = null
    /**
     * A null choice is a valid cached result, so this flag, not `chosen`, records that the chain
     * has run. Both are read and written only under the object's lock, which `fallBack` also
     * takes.
     */
    private var chose = false

    /**
     * The chosen engine binding, or null when no engine is available here.
     * The first read runs the choice chain; the result is cached for the process.
     */
    val current: Binding?
        @Synchronized get() {
            if (!chose) {
                chose = true
                chosen = choose()
                // Nothing is logged when no engine was found.
                chosen?.let { startLog(it) }
            }
            return chosen
        }

    /** The engines to try, in order: only [forced] when set, else all of them. */
    internal fun order(forced: Engine?): List<Engine> =
        if (forced != null) listOf(forced) else Engine.entries

    /**
     * Moves from the Vulkan binding to the CPU binding, when no engine is forced and no models
     * are live on the Vulkan binding. False when no fallback exists.
     */
    @Synchronized
    fun fallBack(): Boolean {
        val b = chosen ?: return false
        // Switching is refused while models are live on the Vulkan binding, and never when an
        // engine is forced.
        if (b.engine == Engine.VULKAN && forced == null && b.liveModels <= 0) {
            if (LlamaGuard.stopped(Engine.CPU.wire)) return false
            val cpu = bind(Engine.CPU) ?: return false
            chosen = cpu
            startLog(cpu)
            return true
        }
        return false
    }

    /** The cached binding for one engine, or null when its file is missing, unusable or below API 2. */
    @Synchronized
    internal fun bind(engine: Engine): Binding? = bindings.getOrPut(engine) {
        // Kotlin's `getOrPut` treats a stored null as absent, so an engine that failed to bind is
        // located and opened again on every call.
        val file = NativeFolders.locate(engine.baseName) ?: return@getOrPut null
        runCatching { Binding(engine, file, NativeFolders.open(file)) }.getOrNull()?.takeIf { it.api >= 2 }
    }

    private val bindings = HashMap<Engine, Binding?>()

    private fun choose(): Binding? {
        // A failed gate rejects every engine, including the host build.
        if (!cpuSupportsEngine) return null
        for (engine in order(forced)) {
            if (LlamaGuard.stopped(engine.wire)) continue
            val binding = bind(engine) ?: continue
            if (engine == Engine.VULKAN) {
                // Probe the card for real: a guard marker brackets backend init and the device
                // listing, so a crash inside them leaves the marker behind.
                val gpu = runCatching {
                    val marker = LlamaGuard.marker(engine.wire)
                    // Failing to write the marker must not stop the probe, so it has its own
                    // catch.
                    runCatching { marker?.parentFile?.mkdirs(); marker?.writeText("devices") }
                    try {
                        binding.backendInit()
                        // This keeps the full device list, including non-GPU entries, and it stays
                        // set even when Vulkan is skipped. The log of a later engine then still
                        // lists it.
                        devices = binding.devices()
                        devices.filter { it.isGpu }
                    } finally { marker?.delete() }
                }.getOrDefault(emptyList())
                if (gpu.isEmpty()) continue
            }
            return binding
        }
        return null
    }

    /** Gate: on x86-64 only CPUs with the engine's instruction set extensions qualify. */
    val cpuSupportsEngine: Boolean by lazy {
        // Elvis binds tighter than `==`: on Linux the cpuinfo answer wins and HotSpot is asked
        // only when it is null. When both are null the result is false, so an unknown CPU counts
        // as unsupported.
        if (!NativeFolders.isX64()) true
        else if (NativeFolders.isLinux()) linuxCpuFlags() ?: hotSpotAvx2() == true
        else hotSpotAvx2() ?: windowsAvx2() == true
    }

    // Feature number for AVX2 passed to IsProcessorFeaturePresent.
    private const val PF_AVX2_INSTRUCTIONS_AVAILABLE = 40

    /** Whether HotSpot runs with `UseAVX` at level 2 or above, null when that cannot be read. */
    private fun hotSpotAvx2(): Boolean? = runCatching {
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
            .getVMOption("UseAVX").value.toInt() >= 2
    }.getOrNull()

    /** Asks kernel32 for AVX2 support; null off Windows or when the call fails. */
    private fun windowsAvx2(): Boolean? {
        if (!NativeFolders.isWindows()) return null
        return runCatching {
            val kernel32 = SymbolLookup.libraryLookup("kernel32", Arena.global())
            val linker = Linker.nativeLinker()
            val symbol: MemorySegment = kernel32.find("IsProcessorFeaturePresent").orElseThrow()
            val handle = linker.downcallHandle(
                symbol,
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT)
            )
            (handle.invokeWithArguments(PF_AVX2_INSTRUCTIONS_AVAILABLE) as Int) != 0
        }.getOrNull()
    }

    /** Reads `/proc/cpuinfo`; null when it cannot be read or has no `flags` line. */
    private fun linuxCpuFlags(): Boolean? {
        val info = runCatching { File("/proc/cpuinfo").readText() }.getOrNull() ?: return null
        return cpuinfoHasEngineFlags(info)
    }

    // The CPU features every `flags` line must list.
    internal val ENGINE_CPU_FLAGS = setOf("avx2", "fma", "f16c", "bmi2")

    /**
     * True when every `flags` line in [cpuinfo] lists all of [ENGINE_CPU_FLAGS];
     * null when there is no `flags` line at all.
     */
    internal fun cpuinfoHasEngineFlags(cpuinfo: String): Boolean? {
        val sets = cpuinfo.lineSequence()
            .filter { it.substringBefore(':').trim() == "flags" }
            .map { it.substringAfter(':').trim().split(Regex("\\s+")).toSet() }
            .toList()
        if (sets.isEmpty()) return null
        // A single core missing any of the flags makes the whole answer false.
        return sets.all { it.containsAll(ENGINE_CPU_FLAGS) }
    }

    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    private const val LOG_LIMIT_BYTES = 2L * 1024 * 1024

    private fun startLog(binding: Binding) {
        val dir = LlamaGuard.directory ?: return
        // Logging failures are swallowed so they never affect which engine is used.
        runCatching {
            dir.mkdirs()
            val log = File(dir, "judge-engine.log")
            // Only one old log is kept. The previous ".1" is deleted first because `renameTo` can
            // fail when the target exists.
            if (log.length() > LOG_LIMIT_BYTES) {
                File(dir, "judge-engine.log.1").delete()
                log.renameTo(File(dir, "judge-engine.log.1"))
            }
            val head = buildString {
                append("== ").append(Instant.now())
                    .append(" engine ").append(binding.engine.wire)
                    .append(" (").append(binding.file.name).append(")")
                    .append(", api ").append(binding.api)
                    .append(", ").append(NativeFolders.platform)
                    .append(", memory ").append(JudgeModelGate.totalMemory() shr 20).append(" MB").append('\n')
                devices.forEach { d ->
                    append("   device ").append(d.index).append(": type ").append(d.type)
                        .append(' ').append(d.name).append(" — ").append(d.description)
                        .append(", ").append(d.memoryTotal shr 20).append(" MB").append('\n')
                }
            }
            log.appendText(head)
            // Route the binding's own log output into the same file.
            binding.logToFile(log)
        }
    }
}
