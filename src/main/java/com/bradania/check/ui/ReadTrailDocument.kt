package com.bradania.check.ui

import com.bradania.check.app.TrailDocument
import com.bradania.check.app.TrailLocation

/** Reads and parses the trail document stored at [to]. */
class ReadTrailDocument(private val to: TrailLocation) {

    /**
     * Nothing is caught here, so read or parse failures reach the caller.
     */
    suspend operator fun invoke(): TrailDocument = TrailDocument.read(to.read())
}
