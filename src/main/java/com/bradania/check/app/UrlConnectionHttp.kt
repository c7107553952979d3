/*
 * Sends one request through a fresh HttpURLConnection on the IO dispatcher, applying method,
 * timeouts and headers, and returns the status with the whole body read into memory.
 */
package com.bradania.check.app

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plain [Http] on [HttpURLConnection]. Never follows redirects. */
class UrlConnectionHttp(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : Http {
    override suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
    ): HttpResponse = withContext(Dispatchers.IO) {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = false
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val status = connection.responseCode
            // From status 400 up the body comes from errorStream, since inputStream throws for
            // those codes.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // errorStream may be null, so the body falls back to an empty array.
            val body = stream?.use { it.readBytes() } ?: ByteArray(0)
            HttpResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }
}
