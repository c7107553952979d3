package com.bradania.check.ownkey

import okhttp3.Request

/**
 * Builds the vendor request. Each dialect fixes the request schema.
 */
interface OwnKeyEndpoint {
    /** The request carrying [body], authenticated with [secret]. */
    fun request(
        body: ByteArray,
        secret: OwnKeySecret,
    ): Request
}
