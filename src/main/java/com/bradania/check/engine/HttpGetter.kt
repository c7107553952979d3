package com.bradania.check.engine

/**
 * Seam over the engine's HTTP GET capability, so callers never depend on a
 * platform HTTP client directly.
 */
interface HttpGetter {
    /**
     * Suspending, so it must be called from a coroutine; the result is never null.
     */
    suspend fun get(request: HttpRequest): HttpReply
}
