package com.bradania.check.app

/**
 * Shared free-tier limit that callers compare detail counts against.
 */
object ProAccess {
    // Number of details available without Pro.
    const val FREE_DETAIL_COUNT = 3
}
