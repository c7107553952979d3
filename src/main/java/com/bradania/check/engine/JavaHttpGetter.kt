/*
 * Runs a blocking HTTP GET on the IO dispatcher and packs the status, headers and body text into
 * an HttpReply. Each call opens, uses and disconnects its own connection.
 */
package com.bradania.check.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** HttpGetter real sobre java.net.HttpURLConnection. Solo GET, sin sorpresas. */
class JavaHttpGetter(private val timeoutMs: Int = 20_000) : HttpGetter {
    override suspend fun get(request: HttpRequest): HttpReply = withContext(Dispatchers.IO) {
        // Non-HTTP URL schemes give a connection of another type, which the cast turns into an
        // IOException.
        val conn = URI(request.url).toURL().openConnection() as? HttpURLConnection
            ?: throw IOException("not http")
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            conn.instanceFollowRedirects = true
            request.headers.forEach { (h, v) -> conn.setRequestProperty(h, v) }
            // Reading responseCode sends the request, so all headers must be set before this line.
            val status = conn.responseCode
            // Error bodies come from errorStream, which may be null, leaving an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // The status line's null key is dropped. Keys are lowercased and repeated values
            // joined, so ["a","b"] becomes "a, b".
            val headers = conn.headerFields.orEmpty()
                .filter { it.key != null && !it.value.isNullOrEmpty() }
                .mapKeys { it.key.lowercase() }
                .mapValues { it.value.joinToString(", ") }
            HttpReply(status, headers, body)
        } finally {
            conn.disconnect()
        }
    }
}
