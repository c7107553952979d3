package com.bradania.check.app

import kotlinx.coroutines.flow.Flow

/** Handle to an in-flight streamed check. Collect events and call stop() to cancel. */
interface CheckSession {
    val events: Flow<CheckEvent>
    /** Cancel work. */
    fun stop()
    /**
     * Default close() just calls stop(), so either one cancels the work.
     */
    fun close() = stop()
}
