package com.bradania.check.app

/// HTTP transport supplied by the host. Response bodies are returned as raw bytes, not decoded text.
interface Http {
    /**
     * Headers are a map, so each name is sent at most once.
     */
    suspend fun send(method: String, url: String, headers: Map<String, String>): HttpResponse
}
