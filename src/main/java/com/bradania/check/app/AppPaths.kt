package com.bradania.check.app

import java.io.File

/**
 * Where the app keeps its files: [config] for settings, [data] for what it stores, [cache] for
 * what it can build again.
 */
data class AppPaths(val config: File, val data: File, val cache: File) {
    /** The app's own storage. */
    val root: File get() = data

    /** The recents list. */
    val recents: File get() = File(root, "recents.json")

    /** The cached reference health lookups. */
    val healthCache: File get() = File(cache, "health-cache.json")

    /** Where the bundled sample is installed. */
    val samples: File get() = File(root, "samples")

    /** The copies of the files a recent entry was opened from. */
    fun copies(id: String): File = File(root, "copies/$id")

    /** A manuscript's own folder, such as the trail kept in the app. */
    fun manuscript(id: String): File = File(root, "manuscripts/$id")

    /** Creates [dir] when missing and returns it. */
    fun ensure(dir: File): File = dir.apply { mkdirs() }
}
