package com.bradania.check.ui

import com.bradania.check.app.ManuscriptSource
import com.bradania.check.app.RecentManuscript

/**
 * A manuscript that is currently open: where it came from, how it was opened, the URIs it
 * was opened from, its display name and the name of its anchor.
 */
data class OpenedManuscript(
    val source: ManuscriptSource,
    val openedAs: RecentManuscript.OpenedAs,
    val uris: List<String>,
    val name: String,
    val anchorName: String,
)
