package com.bradania.check.ui

import com.bradania.check.app.LoadedManuscript

/** Starts a new run over the loaded manuscript. */
suspend fun restartRun(session: ManuscriptSession, manuscript: LoadedManuscript) {
    session.startRun(manuscript, false)
}
