package com.bradania.check.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies a picked cited paper off the main thread, then re-runs, so a large file never stalls the UI. */
suspend fun copyPaperThenRerun(session: ManuscriptSession, uri: String, key: String) {
    withContext(Dispatchers.IO) { copyPaperFile(session, uri, key) }
    // Runs once the copy returns, even if the copy failed, because its Result is ignored.
    session.rerun()
}
