/*
 * Sends one own-key request over OkHttp and retries it until it gets a final answer or runs out of
 * attempts. Each pass makes one call. An I/O failure sleeps for the exponential backoff. A
 * retryable status waits for the server's numeric retry-after, capped, or for the same backoff.
 * The injected sleep takes seconds, and an unreachable result carries only a redacted exception
 * class name.
 */
package com.bradania.check.ownkey

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Response
import ru.gildor.coroutines.okhttp.await

/**
 * OkHttp transport that sends an own-key request and retries it on I/O failures and on
 * retryable statuses. The failure text of an unreachable endpoint is passed through the
 * secret's [OwnKeySecret.redact] before it is returned.
 */
class OwnKeyHttpClient(
    private val endpoint: OwnKeyEndpoint,
    private val secret: OwnKeySecret,
    private val http: OkHttpClient = defaultClient(),
    private val retry: Retry = Retry(),
    private val sleep: suspend (Double) -> Unit = { delay((it * 1000).toLong()) },
) : OwnKeyTransport {

    // Attempts count from 1, maxAttempts includes the first call, and all waits are in seconds.
    data class Retry(
        val maxAttempts: Int = 5,
        val base: Double = 2.0,
        val maxBackoff: Double = 60.0,
        val longestRetryAfter: Double = 300.0,
    ) {
        /**
         * Doubles from base for each attempt and caps at maxBackoff: attempts 1 to 4 wait 2, 4, 8
         * and 16 seconds, and attempt 6 would be 64, capped to 60.
         */
        fun backoff(attempt: Int): Double =
            minOf(maxBackoff, base * 2.0.pow(maxOf(0, attempt - 1)))
    }

    override suspend fun send(body: ByteArray): OwnKeyResult {
        // Built once, so every retry resends the same request.
        val request = endpoint.request(body, secret)
        var attempt = 0
        while (true) {
            attempt += 1
            // Throws if the coroutine was cancelled, so no new call starts after cancellation.
            currentCoroutineContext().ensureActive()
            val answered = try {
                http.newCall(request).await().use { response ->
                    OwnKeyResult.Answered(
                        status = response.code,
                        headers = headers(response),
                        body = response.body!!.bytes(),
                    )
                }
            } catch (e: IOException) {
                if (attempt >= retry.maxAttempts) {
                    // Only the exception's class name is reported, and it is redacted first.
                    return OwnKeyResult.Unreachable(secret.redact(e.javaClass.simpleName))
                }
                sleep(retry.backoff(attempt))
                continue
            }
            val status = answered.status
            // On the final attempt, even a retryable status is returned as the answer.
            val doRetry = retryable(status) && attempt < retry.maxAttempts
            if (!doRetry) {
                return answered
            }
            // Honor an explicit server opt-out ("x-should-retry: false") on any retryable status.
            if (answered.headers["x-should-retry"]?.lowercase() == "false") {
                return answered
            }
            val advised = retryAfter(answered.headers)
            // A retry-after of 900 waits 300; without one, the backoff for this attempt applies.
            val wait = if (advised != null) minOf(advised, retry.longestRetryAfter) else retry.backoff(attempt)
            sleep(wait)
        }
    }

    companion object {
        fun retryable(status: Int): Boolean =
            status == 408 || status == 409 || status == 429 || status in 500..599

        /**
         * Only numeric seconds parse, so a date form gives null, and negative values clamp to
         * zero.
         */
        fun retryAfter(headers: Map<String, String>): Double? =
            headers["retry-after"]?.trim()?.toDoubleOrNull()?.let { maxOf(0.0, it) }

        /**
         * Keys are lowercased so that lookups by lowercase name match any server casing.
         */
        private fun headers(response: Response): Map<String, String> =
            response.headers.names().associate { it.lowercase() to (response.headers[it] ?: "") }

        /**
         * Redirects and OkHttp's own connection retry are turned off, so retries happen only in
         * send.
         */
        fun defaultClient(readTimeoutSeconds: Long = 600L): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build()
    }
}
