/*
 * Exposes the native core's run, call and version entry points as byte-array functions. The
 * library is found and opened lazily on first use, and each downcall handle is resolved lazily
 * from it. Every call copies the request into a confined arena and lets the native side write the
 * result length into an int slot. The returned buffer is then copied to the heap before the
 * pointer is handed back to the library's free function.
 */
package com.bradania.check.core

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * Calls into the native CheckCore library through the foreign function API.
 */
object CheckCoreNative {

    private val linker = Linker.nativeLinker()
    /**
     * Global arena, never closed, so the kernel32 lookup made with it stays valid for the life of
     * the process.
     */
    private val arena = Arena.global()

    private val lookup: SymbolLookup by lazy {
        val library = locate()
            ?: throw UnsatisfiedLinkError(
                "${System.mapLibraryName("CheckCore")} not found in " + NativeFolders.candidates().joinToString(),
            )

        // Put the library's folder on the DLL search path so the libraries beside it can be found.
        if (NativeFolders.isWindows()) addDllDirectory(library.parentFile)

        NativeFolders.open(library)
    }

    /**
     * Native signature: returns a pointer and takes the request pointer, its length as an int, and
     * a pointer that the length of the result is written to.
     */
    private val runHandle: MethodHandle by lazy {
        handle(
            "bradania_check_run",
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        )
    }

    private val callHandle: MethodHandle by lazy {
        handle(
            "bradania_check_call",
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        )
    }

    /**
     * Takes only the result-length pointer; version() passes no request, so the input segment is
     * null and unused.
     */
    private val versionHandle: MethodHandle by lazy {
        handle("bradania_check_version", ValueLayout.ADDRESS, ValueLayout.ADDRESS)
    }

    /**
     * Unlike handle(), a missing free symbol throws NoSuchElementException rather than
     * UnsatisfiedLinkError.
     */
    private val freeHandle: MethodHandle by lazy {
        val symbol = lookup.find("bradania_check_free").orElseThrow()
        linker.downcallHandle(symbol, FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    }

    fun run(request: ByteArray): ByteArray =
        confined("bradania_check_run", request) { input, outLen ->
            runHandle.invokeWithArguments(input, request.size, outLen) as MemorySegment
        }

    fun call(request: ByteArray): ByteArray =
        confined("bradania_check_call", request) { input, outLen ->
            callHandle.invokeWithArguments(input, request.size, outLen) as MemorySegment
        }

    fun version(): ByteArray =
        confined("bradania_check_version", null) { _, outLen -> versionHandle.invokeWithArguments(outLen) as MemorySegment }

    /** The packaged core library, or null if it is not found. */
    fun locate(): File? = NativeFolders.locate("CheckCore")

    private fun handle(symbol: String, returns: MemoryLayout, vararg takes: MemoryLayout): MethodHandle {
        val address = lookup.find(symbol).orElseThrow { UnsatisfiedLinkError(symbol) }
        return linker.downcallHandle(address, FunctionDescriptor.of(returns, *takes))
    }

    /** Copies the request (if any) into a confined arena, runs [body] and takes the bytes it returns. */
    private inline fun confined(
        symbol: String,
        request: ByteArray?,
        body: (MemorySegment?, MemorySegment) -> MemorySegment,
    ): ByteArray =
        Arena.ofConfined().use { call ->
            // An empty request still needs a valid pointer.
            val input = request?.let {
                if (it.isEmpty()) call.allocate(1L) else call.allocateFrom(ValueLayout.JAVA_BYTE, *it)
            }
            val outLen = call.allocate(ValueLayout.JAVA_INT)
            val result = body(input, outLen)
            // The arena, and with it the request copy and the length slot, is closed only after
            // taken() has copied the result.
            taken(result, outLen) ?: throw IllegalStateException("$symbol returned nothing")
        }

    private fun taken(out: MemorySegment, outLen: MemorySegment): ByteArray? {
        if (out.address() == 0L) return null // a null pointer means the core returned nothing
        val length = outLen.get(ValueLayout.JAVA_INT, 0)
        // The returned segment has zero size, so it is resized to the reported length; toArray
        // copies it, and the free must come after that copy, e.g. a length of 12 yields a 12-byte
        // array.
        val bytes = out.reinterpret(length.toLong()).toArray(ValueLayout.JAVA_BYTE)
        freeHandle.invokeWithArguments(out)
        return bytes
    }

    private fun addDllDirectory(dir: File) {
        val kernel32 = SymbolLookup.libraryLookup("kernel32", arena)
        val symbol = kernel32.find("SetDllDirectoryW").orElseThrow()
        val call = linker.downcallHandle(symbol, FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS))
        Arena.ofConfined().use { scratch ->
            val path = (dir.absolutePath + '\u0000').toByteArray(Charsets.UTF_16LE)
            call.invokeWithArguments(scratch.allocateFrom(ValueLayout.JAVA_BYTE, *path))
        }
    }
}
