/*
 * Turns PDF bytes into per-page text lines by calling native PDFium bindings and passing each
 * page's characters to LineAssembler. File input is checked for size and read into memory first.
 * The byte-array path runs readNow on one daemon thread, so the library is initialized once and
 * used from that thread. Pages and documents are closed in finally blocks. Failures to open come
 * back as a document with a status string, while errors thrown inside the native work are rethrown
 * to the caller.
 */
package com.bradania.check.pdf

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class PdfiumLines {
	internal fun read(file: File, maxPages: Int = MAX_PAGES): PdfLinesDocument {
		val bytes = try {
			// Missing files, directories and files over MAX_BYTES return cannot_open with zero
			// pages before any bytes are read.
			if (!file.isFile || file.length() > MAX_BYTES) return PdfLinesDocument(0, emptyList(), CANNOT_OPEN)
			Files.readAllBytes(file.toPath())
		} catch (error: Exception) {
			// Read failures are reported the same way as a missing file.
			return PdfLinesDocument(0, emptyList(), CANNOT_OPEN)
		}
		return read(bytes, maxPages)
	}

	internal fun read(bytes: ByteArray, maxPages: Int = MAX_PAGES): PdfLinesDocument {
		if (!available) return PdfLinesDocument(0, emptyList(), CANNOT_OPEN)
		try {
			// The blocking get makes the call synchronous, and unwrapping ExecutionException
			// rethrows the original error from readNow.
			return executor.submit<PdfLinesDocument> { readNow(bytes, maxPages) }.get()
		} catch (error: ExecutionException) {
			throw error.cause ?: error
		}
	}

	private fun readNow(bytes: ByteArray, maxPages: Int): PdfLinesDocument {
		Arena.ofConfined().use { arena ->
			if (!initialized) {
				// Only the executor thread reaches this check, so the check-then-set runs once
				// without a lock.
				PdfiumNative.initLibrary()
				initialized = true
			}
			// Asks for at least one byte, so an empty array still yields a segment.
			val memory = arena.allocate(bytes.size.toLong().coerceAtLeast(1L))
			MemorySegment.copy(bytes, 0, memory, ValueLayout.JAVA_BYTE, 0, bytes.size)
			// The arena, and with it this buffer, outlives CloseDocument because the use block
			// closes after the finally below.
			val (document, error) = PdfiumNative.loadMemDocument(memory, bytes.size.toLong())
			if (document.address() == 0L) {
				// Error code 4 means the document needs a password.
				return PdfLinesDocument(0, emptyList(), if (error == PdfiumNative.FPDF_ERR_PASSWORD) ENCRYPTED else CANNOT_OPEN)
			}
			try {
				val pages = PdfiumNative.GetPageCount.invoke(document) as Int
				val result = ArrayList<PdfLinesPage>()
				// Only the first maxPages pages are read, and pages that fail to load are skipped.
				// The result can therefore hold fewer entries than the page count.
				for (i in 0 until pages.coerceAtMost(maxPages)) {
					val page = PdfiumNative.LoadPage.invoke(document, i) as MemorySegment
					if (page.address() == 0L) continue
					try {
						result.add(page(page, i, arena))
					} finally {
						PdfiumNative.ClosePage.invoke(page)
					}
				}
				// isTextless receives the full page count and the cap along with the extracted
				// pages. When it returns true, the lines are dropped.
				if (LineAssembler.isTextless(result, pages, maxPages)) {
					return PdfLinesDocument(pages, emptyList(), NO_TEXT_LAYER)
				}
				// The page count is the document's total, not the number read: with 200 pages and
				// the default cap, this reports 200 with at most 150 entries.
				return PdfLinesDocument(pages, result)
			} finally {
				PdfiumNative.CloseDocument.invoke(document)
			}
		}
	}

	private fun page(page: MemorySegment, index: Int, arena: Arena): PdfLinesPage {
		val box = arena.allocate(ValueLayout.JAVA_FLOAT, 4)
		// The crop box is preferred, and the media box is tried only when that call returns 0.
		// Both calls reuse the same scratch floats.
		val crop = readPageBox(page, box, PdfiumNative.PageGetCropBox) ?: readPageBox(page, box, PdfiumNative.PageGetMediaBox)
		// The origin is the lower-left corner whatever the corner order: a box of (612, 792, 0, 0)
		// gives origin (0, 0), width 612 and height 792.
		val originX = crop?.let { min(it[0], it[2]) } ?: 0f
		val originY = crop?.let { min(it[1], it[3]) } ?: 0f
		// A zero-size box falls back to the size PDFium reports for the page.
		val width = crop?.let { abs(it[2] - it[0]).takeIf { value -> value > 0f } }
			?: (PdfiumNative.GetPageWidthF.invoke(page) as Float)
		val height = crop?.let { abs(it[3] - it[1]).takeIf { value -> value > 0f } }
			?: (PdfiumNative.GetPageHeightF.invoke(page) as Float)
		val text = PdfiumNative.TextLoadPage.invoke(page) as MemorySegment
		val lines =
			if (text.address() == 0L) emptyList<PdfLine>()
			else try {
				LineAssembler.lines(characters(text), originX, originY)
			} finally {
				PdfiumNative.TextClosePage.invoke(text)
			}
		// Page numbers are 1-based from the original index, so skipped pages leave gaps.
		return PdfLinesPage(index + 1, width, height, lines)
	}

	/**
	 * Copies each character of a text page into a PdfChar, reusing scratch buffers from its own
	 * arena for every character.
	 */
	internal fun characters(text: MemorySegment): List<PdfChar> {
		Arena.ofConfined().use { arena ->
			val count = PdfiumNative.TextCountChars.invoke(text) as Int
			if (count <= 0) return emptyList()
			val box = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
			val loose = arena.allocate(PdfiumNative.FS_RECTF)
			val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
			val result = ArrayList<PdfChar>(count)
			for (i in 0 until count) {
				var left = 0.0
				var bottom = 0.0
				var right = 0.0
				var top = 0.0
				// The four doubles are written as left, right, bottom, top, which is why indexes 1
				// and 2 are read as right and bottom. The min and max calls normalize flipped
				// boxes, and on failure the box stays all zeros.
				if (
					(
						PdfiumNative.TextGetCharBox.invoke(
							text,
							i,
							box,
							box.asSlice(8),
							box.asSlice(16),
							box.asSlice(24),
						) as Int
						) != 0
				) {
					val rawLeft = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 0)
					val rawRight = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 1)
					val rawBottom = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 2)
					val rawTop = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 3)
					left = min(rawLeft, rawRight)
					right = max(rawLeft, rawRight)
					bottom = min(rawBottom, rawTop)
					top = max(rawBottom, rawTop)
				}
				var looseLeft = 0.0
				var looseBottom = 0.0
				var looseRight = 0.0
				var looseTop = 0.0
				// This struct is read as left, top, right, bottom floats and normalized the same
				// way.
				if ((PdfiumNative.TextGetLooseCharBox.invoke(text, i, loose) as Int) != 0) {
					val rawLeft = loose.getAtIndex(ValueLayout.JAVA_FLOAT, 0).toDouble()
					val rawTop = loose.getAtIndex(ValueLayout.JAVA_FLOAT, 1).toDouble()
					val rawRight = loose.getAtIndex(ValueLayout.JAVA_FLOAT, 2).toDouble()
					val rawBottom = loose.getAtIndex(ValueLayout.JAVA_FLOAT, 3).toDouble()
					looseLeft = min(rawLeft, rawRight)
					looseRight = max(rawLeft, rawRight)
					looseBottom = min(rawBottom, rawTop)
					looseTop = max(rawBottom, rawTop)
				}
				val fontSize = PdfiumNative.TextGetFontSize.invoke(text, i) as Double
				var matrixScale = 1.0
				// The font size is multiplied by the length of matrix entries 2 and 3: a size of 1
				// with entries 0 and 12 gives 12. A non-finite scale or one at or below 1e-6 keeps
				// the factor at 1.
				if ((PdfiumNative.TextGetMatrix.invoke(text, i, matrix) as Int) != 0) {
					val vertical = matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 2).toDouble()
					val horizontal = matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 3).toDouble()
					val scale = hypot(vertical, horizontal)
					if (scale.isFinite() && scale > 1e-6) matrixScale = scale
				}
				val rawFontSize = fontSize * matrixScale
				val codePoint = PdfiumNative.TextGetUnicode.invoke(text, i) as Int
				// Invalid code points become NUL, and a non-finite or non-positive size becomes 0.
				val bounds = PdfChar(
					text = if (Character.isValidCodePoint(codePoint)) String(Character.toChars(codePoint)) else "\u0000",
					left = left.toFloat(),
					bottom = bottom.toFloat(),
					right = right.toFloat(),
					top = top.toFloat(),
					size = rawFontSize.takeIf { it.isFinite() && it > 0.0 }?.toFloat() ?: 0f,
					looseLeft = looseLeft.toFloat(),
					looseBottom = looseBottom.toFloat(),
					looseRight = looseRight.toFloat(),
					looseTop = looseTop.toFloat(),
				)
				// Without a loose box, the tight glyph box stands in for it.
				result.add(if (bounds.hasLooseBox) bounds else bounds.copy(looseLeft = left.toFloat(), looseBottom = bottom.toFloat(), looseRight = right.toFloat(), looseTop = top.toFloat()))
			}
			return result
		}
	}

	/**
	 * Passes four float slots at byte offsets 0, 4, 8 and 12 and returns all four only when the
	 * native call reports success.
	 */
	private fun readPageBox(page: MemorySegment, scratch: MemorySegment, handle: MethodHandle): FloatArray? {
		val ok =
			handle.invoke(
				page,
				scratch,
				scratch.asSlice(4),
				scratch.asSlice(8),
				scratch.asSlice(12),
			) as Int
		// toArray copies the floats, so reusing the scratch buffer for a later box leaves this
		// array unchanged.
		return if (ok != 0) scratch.toArray(ValueLayout.JAVA_FLOAT) else null
	}

	companion object {
		const val MAX_PAGES = 150
		const val CANNOT_OPEN = "cannot_open"
		const val ENCRYPTED = "encrypted"
		const val NO_TEXT_LAYER = "no_text_layer"
		/**
		 * One gibibyte.
		 */
		const val MAX_BYTES = 1024L * 1024L * 1024L

		@Volatile private var initialized = false

		// All native calls run on this single daemon thread.
		private val executor: ExecutorService =
			Executors.newSingleThreadExecutor { task -> Thread(task, "bradania-check-pdfium").apply { isDaemon = true } }

		/**
		 * When this is false, read returns cannot_open without touching the executor.
		 */
		val available: Boolean get() = PdfiumNative.available
	}
}
