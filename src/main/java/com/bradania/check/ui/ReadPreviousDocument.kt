package com.bradania.check.ui

import com.bradania.check.app.TrailDocument
import com.bradania.check.app.TrailLocation

/** Reads and parses the previous trail document from its location. */
suspend fun readPreviousDocument(location: TrailLocation): TrailDocument =
    TrailDocument.read(location.read())
