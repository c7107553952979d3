/*
 * Binds a fixed set of PDFium C functions to Java method handles through the foreign function and
 * memory API, resolving the native library and each handle only on first use. All handles share
 * one symbol lookup, and `available` forces every handle at once so callers can test for the
 * library up front instead of failing mid-task. `initLibrary` is meant to run before documents are
 * loaded. `loadMemDocument` returns the document handle with an error code, read from the Windows
 * captured call state when that is available and from `FPDF_GetLastError` otherwise.
 */
package com.bradania.check.pdf

import com.bradania.check.core.NativeFolders
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * Bindings for the PDFium functions used here, over the foreign function API.
 * Every handle is resolved lazily from the `pdfium` library found by [NativeFolders].
 */
internal object PdfiumNative {
    /**
     * The one linker supplies both the canonical C layouts and every downcall handle below.
     */
    private val linker = Linker.nativeLinker()

    /** C `long` and `size_t` layouts of the native platform. */
    private val C_LONG: ValueLayout = linker.canonicalLayouts()["long"] as ValueLayout
    /**
     * Its byte size decides whether `loadMemDocument` passes the buffer size as an Int or a Long.
     */
    private val SIZE_T: ValueLayout = linker.canonicalLayouts()["size_t"] as ValueLayout

    /** `FPDF_ERR_PASSWORD` from `fpdfview.h` */
    const val FPDF_ERR_PASSWORD: Long = 4

    // `FS_MATRIX` from `fpdfview.h`
    val FS_MATRIX: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_FLOAT.withName("a"),
        ValueLayout.JAVA_FLOAT.withName("b"),
        ValueLayout.JAVA_FLOAT.withName("c"),
        ValueLayout.JAVA_FLOAT.withName("d"),
        ValueLayout.JAVA_FLOAT.withName("e"),
        ValueLayout.JAVA_FLOAT.withName("f"),
    )

    // `FS_RECTF` from `fpdfview.h`
    val FS_RECTF: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_FLOAT.withName("left"),
        ValueLayout.JAVA_FLOAT.withName("top"),
        ValueLayout.JAVA_FLOAT.withName("right"),
        ValueLayout.JAVA_FLOAT.withName("bottom"),
    )

    /**
     * The padding after each int aligns what follows to pointer size: with 8-byte addresses each
     * pad is 4 bytes. The trailing pad rounds the struct to a multiple of the pointer size. Only
     * `version` is written, so the other fields stay zero from allocation.
     */
    private val LIBRARY_CONFIG_V2: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("version"),
        MemoryLayout.paddingLayout(ValueLayout.ADDRESS.byteSize() - ValueLayout.JAVA_INT.byteSize()),
        ValueLayout.ADDRESS.withName("m_pUserFontPaths"),
        ValueLayout.ADDRESS.withName("m_pIsolate"),
        ValueLayout.JAVA_INT.withName("m_v8EmbedderSlot"),
        MemoryLayout.paddingLayout(ValueLayout.ADDRESS.byteSize() - ValueLayout.JAVA_INT.byteSize()),
    )

    /**
     * Because the lazy initializer throws when the library is missing, a later access retries the
     * search instead of caching the failure. The error names the platform file name and every
     * candidate folder.
     */
    private val lookup: SymbolLookup by lazy {
        val library = NativeFolders.locate("pdfium")
            ?: throw UnsatisfiedLinkError(
                "${System.mapLibraryName("pdfium")} not found in ${NativeFolders.candidates().joinToString()}",
            )
        NativeFolders.open(library)
    }

    /**
     * Offset of `GetLastError` in the capture-state layout; null off Windows
     * or when the layout has no such element.
     */
    private val lastErrorOffset: Long? = if (NativeFolders.isWindows()) runCatching {
        Linker.Option.captureStateLayout().byteOffset(MemoryLayout.PathElement.groupElement("GetLastError"))
    }.getOrNull() else null

    /**
     * Each `lazyDowncall` property resolves its symbol on first read and throws
     * UnsatisfiedLinkError if the symbol is absent.
     */
    private val InitLibraryWithConfig by lazyDowncall(
        "FPDF_InitLibraryWithConfig",
        voidDescriptor(ValueLayout.ADDRESS),
    )

    private val GetLastError by lazyDowncall(
        "FPDF_GetLastError",
        FunctionDescriptor.of(C_LONG),
    )

    /**
     * With call-state capture the handle takes an extra leading segment argument, so
     * `loadMemDocument` must choose the same calling form from the same `lastErrorOffset` test.
     */
    private val LoadMemDocument64 by lazy {
        val descriptor = functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, SIZE_T, ValueLayout.ADDRESS)
        if (lastErrorOffset != null) {
            // `.value` forces the inner lazy immediately, so the outer lazy holds the handle
            // itself.
            lazyDowncall("FPDF_LoadMemDocument64", descriptor, Linker.Option.captureCallState("GetLastError")).value
        } else {
            lazyDowncall("FPDF_LoadMemDocument64", descriptor).value
        }
    }

    val CloseDocument by lazyDowncall("FPDF_CloseDocument", voidDescriptor(ValueLayout.ADDRESS))

    val GetPageCount by lazyDowncall(
        "FPDF_GetPageCount",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Takes the document and a page index and returns a page handle.
     */
    val LoadPage by lazyDowncall(
        "FPDF_LoadPage",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    val ClosePage by lazyDowncall("FPDF_ClosePage", voidDescriptor(ValueLayout.ADDRESS))

    val GetPageWidthF by lazyDowncall(
        "FPDF_GetPageWidthF",
        functionDescriptor(ValueLayout.JAVA_FLOAT, ValueLayout.ADDRESS),
    )

    val GetPageHeightF by lazyDowncall(
        "FPDF_GetPageHeightF",
        functionDescriptor(ValueLayout.JAVA_FLOAT, ValueLayout.ADDRESS),
    )

    /**
     * Takes the page and four out-pointers for the box edges and returns an int status.
     */
    val PageGetCropBox by lazyDowncall(
        "FPDFPage_GetCropBox",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
        ),
    )

    val PageGetMediaBox by lazyDowncall(
        "FPDFPage_GetMediaBox",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
        ),
    )

    val TextLoadPage by lazyDowncall(
        "FPDFText_LoadPage",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    val TextClosePage by lazyDowncall("FPDFText_ClosePage", voidDescriptor(ValueLayout.ADDRESS))

    val TextCountChars by lazyDowncall(
        "FPDFText_CountChars",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    val TextGetUnicode by lazyDowncall(
        "FPDFText_GetUnicode",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    val TextGetFontSize by lazyDowncall(
        "FPDFText_GetFontSize",
        functionDescriptor(ValueLayout.JAVA_DOUBLE, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    /**
     * Takes the text page, a character index and four out-pointers for the box edges.
     */
    val TextGetCharBox by lazyDowncall(
        "FPDFText_GetCharBox",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
        ),
    )

    /**
     * Writes one `FS_RECTF` through the last pointer.
     */
    val TextGetLooseCharBox by lazyDowncall(
        "FPDFText_GetLooseCharBox",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Writes one `FS_MATRIX` through the last pointer.
     */
    val TextGetMatrix by lazyDowncall(
        "FPDFText_GetMatrix",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /** Whether every function handle can be resolved from the loaded library. */
    val available: Boolean by lazy {
        // Any failure while resolving, including a missing library, yields false, and the lazy
        // then caches that false.
        runCatching {
            // Building the list reads each delegated property, which resolves its handle. The size
            // is only there to use the list.
            listOf(
                InitLibraryWithConfig, GetLastError, LoadMemDocument64, CloseDocument, GetPageCount,
                LoadPage, ClosePage, GetPageWidthF, GetPageHeightF, PageGetCropBox, PageGetMediaBox,
                TextLoadPage, TextClosePage, TextCountChars, TextGetUnicode, TextGetFontSize,
                TextGetCharBox, TextGetLooseCharBox, TextGetMatrix,
            ).size // force resolution of every handle
            true
        }.getOrDefault(false)
    }

    /** Names of the native functions bound here. */
    val SYMBOLS = listOf(
        "FPDF_InitLibraryWithConfig", "FPDF_GetLastError", "FPDF_LoadMemDocument64", "FPDF_CloseDocument",
        "FPDF_GetPageCount", "FPDF_LoadPage", "FPDF_ClosePage", "FPDF_GetPageWidthF", "FPDF_GetPageHeightF",
        "FPDFPage_GetCropBox", "FPDFPage_GetMediaBox", "FPDFText_LoadPage", "FPDFText_ClosePage",
        "FPDFText_CountChars", "FPDFText_GetUnicode", "FPDFText_GetFontSize", "FPDFText_GetCharBox",
        "FPDFText_GetLooseCharBox", "FPDFText_GetMatrix",
    )

    /**
     * Returned as a Lazy so it can back `by` properties. Options pass straight to the linker: for
     * example, `captureCallState` adds the leading state parameter.
     */
    private fun lazyDowncall(
        name: String,
        descriptor: FunctionDescriptor,
        vararg options: Linker.Option,
    ): Lazy<MethodHandle> = lazy {
        linker.downcallHandle(
            lookup.find(name).orElseThrow { UnsatisfiedLinkError(name) },
            descriptor,
            *options,
        )
    }

    private fun functionDescriptor(result: MemoryLayout, vararg args: MemoryLayout): FunctionDescriptor =
        FunctionDescriptor.of(result, *args)

    private fun voidDescriptor(vararg args: MemoryLayout): FunctionDescriptor =
        FunctionDescriptor.ofVoid(*args)

    fun initLibrary() {
        // The confined arena frees the config struct when the block ends, after the init call
        // returns.
        Arena.ofConfined().use { arena ->
            val config = arena.allocate(LIBRARY_CONFIG_V2)
            // Version 2 selects the layout above. The font paths, isolate and embedder slot stay
            // zero.
            config.set(ValueLayout.JAVA_INT, 0L, 2)  // `version`
            InitLibraryWithConfig.invoke(config)
        }
    }

    /**
     * Loads a document from [data] and returns it with the error code Pdfium
     * reported when it is null.
     */
    fun loadMemDocument(data: MemorySegment, size: Long): Pair<MemorySegment, Long> {
        // The handle's size parameter follows SIZE_T's carrier type, so a 4-byte size_t needs an
        // Int argument and an 8-byte one needs a Long.
        val sizeArg: Any = if (SIZE_T.byteSize() == 4L) size.toInt() else size
        val offset = lastErrorOffset
        if (offset == null) {
            // The trailing NULL is the password argument.
            val document = LoadMemDocument64.invokeWithArguments(data, sizeArg, MemorySegment.NULL) as MemorySegment
            // A zero address means loading failed. Only then is the error code fetched, and
            // success reports 0.
            return document to if (document.address() == 0L) ulong(GetLastError.invoke()) else 0L
        }
        // The error code is read from the call state captured with the call.
        Arena.ofConfined().use { arena ->
            val state = arena.allocate(Linker.Option.captureStateLayout())
            val document =
                LoadMemDocument64.invokeWithArguments(state, data, sizeArg, MemorySegment.NULL) as MemorySegment
            return document to if (document.address() == 0L) {
                // The 32-bit value is widened unsigned: an int of -1 becomes 4294967295.
                state.get(ValueLayout.JAVA_INT, offset).toLong() and 0xffffffffL
            } else {
                0L
            }
        }
    }

    /**
     * C `long` is carried as an Int where it is 4 bytes and as a Long where it is 8. An Int is
     * masked unsigned, so -2 becomes 4294967294, and any other result type gives 0.
     */
    private fun ulong(result: Any?): Long = when (result) {
        is Int -> result.toLong() and 0xffffffffL
        is Long -> result
        else -> 0L
    }
}
