package com.bradania.check.ui

import com.bradania.check.app.TrailLocation

/** Writes [text] to [location] and reports whether the write succeeded. */
class WriteTrail(private val location: TrailLocation, private val text: String) {

    /**
     * The result is the location's own Boolean, and exceptions are not turned into false.
     */
    suspend operator fun invoke(): Boolean = location.write(text)
}
