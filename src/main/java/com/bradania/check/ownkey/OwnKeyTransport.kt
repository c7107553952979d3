package com.bradania.check.ownkey

/** One HTTP exchange, and nothing else. */
interface OwnKeyTransport {

    /** Sends the body and returns the result. */
    suspend fun send(body: ByteArray): OwnKeyResult
}
