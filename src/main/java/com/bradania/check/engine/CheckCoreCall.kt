package com.bradania.check.engine

/**
 * Seam to the check core: takes an encoded request and returns the encoded reply.
 */
fun interface CheckCoreCall {
    /** Single request/response round trip. */
    fun call(request: ByteArray): ByteArray
}
