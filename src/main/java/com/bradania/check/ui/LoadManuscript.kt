package com.bradania.check.ui

import com.bradania.check.app.LoadedManuscript

/** Loads the opened manuscript through the model's engine. */
suspend fun loadManuscript(session: ManuscriptSession): LoadedManuscript =
    session.model.engine.load(session.opened.source)
