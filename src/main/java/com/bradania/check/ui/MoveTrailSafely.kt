package com.bradania.check.ui

import com.bradania.check.app.TrailLocation
import com.bradania.check.app.TrailMove

/**
 * Moves the trail from the app's storage to the location beside the document, merging with the
 * engine's trail merge. A failure is returned in the result instead of being thrown.
 */
suspend fun moveTrailSafely(
    session: ManuscriptSession,
    inApp: TrailLocation,
    beside: TrailLocation,
): Result<TrailMove.Outcome> =
    runCatching { TrailMove.move(inApp, beside, session.model.engine::mergeTrails) }
