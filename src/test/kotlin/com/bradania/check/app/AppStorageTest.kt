/*
 * Checks RecentStore and FileHealthCache against a temporary folder that each test creates and
 * then deletes.
 */
package com.bradania.check.app

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive

/** What the app keeps on disk: the recents list and the reference health cache. */
class AppStorageTest {
    /**
     * Each test runs in a fresh instance, so each test gets its own temporary folder.
     */
    private val dir: File = Files.createTempDirectory("app-storage").toFile()
    private val paths = AppPaths(File(dir, "config"), File(dir, "data"), File(dir, "cache"))

    @AfterTest
    fun end() { dir.deleteRecursively() }

    /**
     * summary goes into trailManuscriptID, which lets the test make two entries share one summary.
     */
    private fun recent(id: String, summary: String? = null) = RecentManuscript(
        id = id, name = id, kind = "latex", openedAs = RecentManuscript.OpenedAs.FILES,
        openedAt = "2026-01-01T00:00:00Z", trailManuscriptID = summary,
    )

    @Test
    fun `recents keep the newest entries, drop the files of evicted ones and survive a restart`() {
        val gone = mutableListOf<String>()
        val store = RecentStore(paths) { gone += it }
        store.upsert(recent("first", summary = "S"))
        store.upsert(recent("shared", summary = "S"))
        paths.ensure(paths.copies("first"))
        // Two entries plus LIMIT - 1 more make LIMIT + 1, so exactly one is evicted: the oldest,
        // first, whose copies folder must be removed, while shared keeps summary S held.
        repeat(RecentStore.LIMIT - 1) { store.upsert(recent("r$it")) }

        assertEquals(RecentStore.LIMIT, store.items.value.size)
        assertFalse(paths.copies("first").exists())
        // Another entry still holds the summary, so it is not reported gone.
        assertTrue(gone.isEmpty())
        // Removing shared drops the last holder of S, so the callback now reports it.
        store.remove("shared")
        assertEquals(listOf("S"), gone)

        val again = RecentStore(paths)
        assertEquals(store.items.value, again.items.value)
        // The list is newest first, and the last upsert was r(LIMIT - 2); a new store reading the
        // same paths must see the same list.
        assertEquals("r${RecentStore.LIMIT - 2}", again.items.value.first().id)
    }

    @Test
    fun `the health cache writes only when changed and reads a damaged file as empty`() {
        val file = paths.healthCache
        val cache = FileHealthCache(file)
        // Flushing with nothing stored must not create the file.
        cache.flush()
        assertFalse(file.exists())
        cache.store("10.5555/x", JsonPrimitive("found"))
        cache.flush()
        assertEquals(JsonPrimitive("found"), FileHealthCache(file).entry("10.5555/x"))

        // A file that is not valid JSON must load as an empty cache rather than throw.
        file.writeText("{ not json")
        val damaged = FileHealthCache(file)
        assertEquals(0, damaged.count)
        assertNull(damaged.entry("10.5555/x"))
    }
}
