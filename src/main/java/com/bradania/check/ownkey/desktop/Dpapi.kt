package com.bradania.check.ownkey.desktop

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * DPAPI bound to this Windows user account: keys sealed here can only be opened again by
 * the same user on the same machine.
 *
 * Goes through the Foreign Function & Memory API.
 */
object Dpapi : Sealer {

    /**
     * Fails instead of showing a prompt.
     */
    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1

    /**
     * Extra entropy passed to both calls; the same value is needed to open what was
     * sealed.
     */
    private val entropy = "BradaniaCheck.Secrets.v1".toByteArray()

    /**
     * The global arena keeps the looked-up libraries loaded for the life of the process.
     */
    private val arena: Arena = Arena.global()
    private val linker: Linker = Linker.nativeLinker()
    private val crypt32: SymbolLookup by lazy { SymbolLookup.libraryLookup("crypt32", arena) }
    private val kernel32: SymbolLookup by lazy { SymbolLookup.libraryLookup("kernel32", arena) }

    /**
     * A 4-byte count, 4 bytes of padding, then an 8-byte pointer; the offsets 0 and 8 used below
     * depend on this 64-bit layout.
     */
    private val blob = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("cbData"),
        MemoryLayout.paddingLayout(4),
        ValueLayout.ADDRESS.withName("pbData"),
    )

    /**
     * Both DPAPI calls share this shape: seven arguments, an int result.
     */
    private val descriptor = FunctionDescriptor.of(
        ValueLayout.JAVA_INT,
        ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
        ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS,
    )

    private val protect: MethodHandle by lazy {
        linker.downcallHandle(crypt32.find("CryptProtectData").orElseThrow(), descriptor)
    }
    private val unprotect: MethodHandle by lazy {
        linker.downcallHandle(crypt32.find("CryptUnprotectData").orElseThrow(), descriptor)
    }
    private val localFree: MethodHandle by lazy {
        linker.downcallHandle(
            kernel32.find("LocalFree").orElseThrow(),
            FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
        )
    }

    override fun seal(plain: ByteArray): ByteArray = call(protect, plain)

    override fun open(sealed: ByteArray): ByteArray = call(unprotect, sealed)

    /**
     * The inputs live in a confined arena; the output buffer is allocated by DPAPI and
     * handed back with LocalFree.
     */
    private fun call(handle: MethodHandle, data: ByteArray): ByteArray = Arena.ofConfined().use { a ->
        val output = a.allocate(blob)
        // Arguments in order: input blob, no description, entropy blob, reserved, no prompt
        // struct, flags, output blob.
        val ok = handle.invokeWithArguments(
            blobOf(a, data), MemorySegment.NULL, blobOf(a, entropy),
            MemorySegment.NULL, MemorySegment.NULL, CRYPTPROTECT_UI_FORBIDDEN, output,
        ) as Int
        // Zero means failure; the output blob is then not filled, so nothing is freed.
        if (ok == 0) throw IllegalStateException("DPAPI call failed")

        val length = output.get(ValueLayout.JAVA_INT, 0).toLong()
        val buffer = output.get(ValueLayout.ADDRESS, 8)
        // The returned address has size zero, so it is resized to the length before copying; the
        // copy must happen before LocalFree.
        val bytes = buffer.reinterpret(length).toArray(ValueLayout.JAVA_BYTE)

        // DPAPI allocated this for us, and we are the ones who have to give it back.
        localFree.invokeWithArguments(buffer)
        bytes
    }

    private fun blobOf(a: Arena, bytes: ByteArray): MemorySegment {
        val seg = a.allocate(blob)
        // Empty input still gets a one-byte buffer so the pointer is never null, while the count
        // stays 0.
        val data = if (bytes.isEmpty()) a.allocate(1) else a.allocateFrom(ValueLayout.JAVA_BYTE, *bytes)
        seg.set(ValueLayout.JAVA_INT, 0, bytes.size)
        seg.set(ValueLayout.ADDRESS, 8, data)
        return seg
    }
}
