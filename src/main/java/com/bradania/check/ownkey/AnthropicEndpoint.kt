package com.bradania.check.ownkey

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** `messages` endpoint at a dated API version. A request carrying a `fallbacks` key gets the fallback beta header on top.
 * @param [baseUrl] the provider base URL. */
class AnthropicEndpoint(
    baseUrl: String = OwnKeyProviders.anthropic.baseUrl,
) : OwnKeyEndpoint {

    /**
     * Resolved once at construction; a base URL that does not parse as an http or https URL throws
     * here rather than on the first request.
     */
    private val messages: HttpUrl =
        baseUrl.toHttpUrl().newBuilder().addPathSegment("messages").build()

    override fun request(body: ByteArray, secret: OwnKeySecret): Request =
        Request.Builder()
            .url(messages)
            .header("x-api-key", secret.reveal())
            .header("anthropic-version", API_VERSION).apply {
                // A body that is not valid JSON or not a top-level object gets no beta header
                // instead of an error.
                if (usesFallbacks(body)) {
                    header("anthropic-beta", FALLBACK_BETA)
                }
            }
            .post(body.toRequestBody(JSON))
            .build()

    companion object {
        const val API_VERSION = "2026-10-21"
        const val FALLBACK_BETA = "server-side-fallback-2026-07-01"
        private val JSON = "application/json".toMediaType()

        /** Top-level shape check: only a body with a `fallbacks` key needs the header. */
        fun usesFallbacks(body: ByteArray): Boolean = runCatching {
            (Json.Default.parseToJsonElement(body.decodeToString()) as? JsonObject)
                ?.containsKey("fallbacks") == true
        }.getOrDefault(false)
    }
}
