package com.bradania.check.engine

/**
 * Transport for own-key requests.
 */
interface OwnKeySender {
    /** Sends the payload and returns the reply. */
    suspend fun send(request: OwnKeyRequest): HttpReply
}
