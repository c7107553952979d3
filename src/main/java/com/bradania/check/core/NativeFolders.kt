package com.bradania.check.core

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.util.Optional

/**
 * Locates and opens the bundled native libraries for the current [platform]
 * (`<os>-<arch>`, where os is `windows`, `macos` or `linux` and arch is `arm64` or `x64`).
 */
object NativeFolders {
    val platform: String = run {
        val os = System.getProperty("os.name").lowercase()
        val osName = when {
            // Any OS not matched here falls back to linux.
            os.startsWith("windows") -> "windows"
            os.startsWith("mac") -> "macos"
            else -> "linux"
        }
        val arch = System.getProperty("os.arch").lowercase()
        // Any other architecture, such as "amd64", maps to x64.
        val archName = if (arch == "aarch64" || arch == "arm64") "arm64" else "x64"
        "$osName-$archName"
    }

    /** The current platform is Windows. */
    fun isWindows(): Boolean = platform.startsWith("windows")

    /** The current platform is Linux. */
    fun isLinux(): Boolean = platform.startsWith("linux")

    /** The current platform is 64-bit x86. */
    fun isX64(): Boolean = platform.endsWith("-x64")

    /**
     * The global arena is never closed, so libraries opened here stay loaded for the life of the
     * process and cached lookups remain valid.
     */
    private val arena: Arena = Arena.global()

    /**
     * Directories searched for native libraries: for each root (the system properties first,
     * then `./native`), its [platform] subfolder followed by the root itself.
     */
    fun candidates(): List<File> = listOfNotNull(
        System.getProperty("check.nativeDir"),
        System.getProperty("compose.application.resources.dir"),
        File("native").absolutePath,
    ).map { File(it) }
        .flatMap { listOf(File(it, platform), it) }

    /** Locates the library file for [name], or null if absent. */
    fun locate(name: String): File? = candidates()
        .map { File(it, System.mapLibraryName(name)) }
        .firstOrNull { it.isFile }

    private val opened = HashMap<String, SymbolLookup>()

    /**
     * Opens [file] for symbol lookup, caching the lookup per absolute path.
     *
     * On Windows the library is loaded through [Windows]; elsewhere it is looked up
     * by path in the process-global arena.
     */
    @Synchronized
    fun open(file: File): SymbolLookup = opened.getOrPut(file.absolutePath) {
        if (isWindows()) {
            Windows.open(file)
        } else {
            try {
                SymbolLookup.libraryLookup(file.toPath(), arena)
            } catch (e: IllegalArgumentException) {
                // Failures surface as UnsatisfiedLinkError, the same type the Windows path throws.
                throw UnsatisfiedLinkError("${file.name}: ${e.message}").apply { initCause(e) }
            }
        }
    }

    /**
     * Loads a library from disk with KERNEL32 `LoadLibraryExW` and resolves symbols with
     * `GetProcAddress`, both bound through the Foreign Function & Memory API.
     *
     * Flags: `LOAD_WITH_ALTERED_SEARCH_PATH`, so the library's dependencies are searched
     * in its own directory.
     */
    private object Windows {
        private const val LOAD_WITH_ALTERED_SEARCH_PATH = 0x8

        private val linker = Linker.nativeLinker()
        private val kernel32 = SymbolLookup.libraryLookup("kernel32", arena)

        private val loadLibraryExW = linker.downcallHandle(
            kernel32.find("LoadLibraryExW").orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS, // HMODULE
                ValueLayout.ADDRESS, // lpLibFileName (wchar*)
                ValueLayout.ADDRESS, // hFile
                ValueLayout.JAVA_INT, // dwFlags
            ),
            // Capture GetLastError so the failure code can be read after the call.
            Linker.Option.captureCallState("GetLastError"),
        )

        private val getProcAddress = linker.downcallHandle(
            kernel32.find("GetProcAddress").orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS, // FARPROC
                ValueLayout.ADDRESS, // hModule
                ValueLayout.ADDRESS, // lpProcName (LPCSTR)
            ),
        )

        /**
         * The offset of GetLastError inside the capture-state layout is fixed, so it is computed
         * once.
         */
        private val lastError: Long = run {
            val state = Linker.Option.captureStateLayout()
            state.byteOffset(MemoryLayout.PathElement.groupElement("GetLastError"))
        }

        fun open(file: File): SymbolLookup {
            // The confined arena frees the path and call-state buffers on exit; the returned
            // module handle is a plain address and stays valid afterwards.
            val module = Arena.ofConfined().use { call ->
                val state = call.allocate(Linker.Option.captureStateLayout())
                // LoadLibraryExW takes a NUL-terminated UTF-16 path, so the terminator is encoded
                // too: "a.dll" becomes 6 chars, 12 bytes.
                val wide = (file.absolutePath + '\u0000').toByteArray(Charsets.UTF_16LE)
                val handle = loadLibraryExW.invokeWithArguments(
                    state, call.allocateFrom(ValueLayout.JAVA_BYTE, *wide),
                    MemorySegment.NULL, LOAD_WITH_ALTERED_SEARCH_PATH,
                ) as MemorySegment
                if (handle.address() == 0L) {
                    // The error code must be read from the captured state before the arena closes.
                    val code = state.get(ValueLayout.JAVA_INT, lastError)
                    throw UnsatisfiedLinkError("${file.name}: LoadLibraryExW failed (error $code)")
                }
                handle
            }
            return SymbolLookup { symbol ->
                Arena.ofConfined().use { call ->
                    val address = getProcAddress.invokeWithArguments(
                        module, call.allocateFrom(symbol),
                    ) as MemorySegment
                    // GetProcAddress returns NULL for a missing symbol, which becomes an empty
                    // Optional.
                    if (address.address() == 0L) Optional.empty() else Optional.of(address)
                }
            }
        }
    }
}
