package com.bradania.check.ownkey

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/** OwnKeyHttpClient's retries and the mapping of statuses to failures, over scripted replies. */
class OwnKeyHttpClientTest {
    private val secret = OwnKeySecret("sk-ant-test-0123456789")
    private val endpoint = AnthropicEndpoint("http://127.0.0.1:9/v1")

    /** A client whose calls answer from [replies] in turn: a status with headers, or null for an I/O failure. */
    private fun scripted(vararg replies: Pair<Int, Map<String, String>>?): Pair<OkHttpClient, () -> Int> {
        var calls = 0
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val reply = replies[minOf(calls++, replies.size - 1)] ?: throw IOException("refused $secret")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(reply.first).message("x").apply { reply.second.forEach { (k, v) -> header(k, v) } }
                .body("{}".toResponseBody()).build()
        }.build()
        return http to { calls }
    }

    private fun send(http: OkHttpClient, waits: MutableList<Double>): OwnKeyResult = runBlocking {
        OwnKeyHttpClient(endpoint, secret, http, sleep = { waits += it }).send("{}".encodeToByteArray())
    }

    @Test
    fun `retryable statuses are retried with backoff or the advised wait, capped`() {
        val waits = mutableListOf<Double>()
        val (http, calls) = scripted(529 to emptyMap(), 429 to mapOf("retry-after" to "900"), 200 to emptyMap())
        val result = send(http, waits)
        assertIs<OwnKeyResult.Answered>(result)
        assertEquals(200, result.status)
        assertEquals(3, calls())
        assertEquals(listOf(2.0, 300.0), waits)
    }

    @Test
    fun `permanent statuses and a server opt-out are returned at once`() {
        val waits = mutableListOf<Double>()
        val (denied, deniedCalls) = scripted(401 to emptyMap())
        assertEquals(OwnKeyFailure.INVALID_KEY, (send(denied, waits) as OwnKeyResult.Answered).failure)
        assertEquals(1, deniedCalls())
        val (busy, busyCalls) = scripted(503 to mapOf("x-should-retry" to "false"))
        assertEquals(OwnKeyFailure.OVERLOADED, OwnKeyFailure.of(send(busy, waits)))
        assertEquals(1, busyCalls())
        assertEquals(emptyList(), waits)
    }

    @Test
    fun `the last attempt's answer or failure is returned, without the key`() {
        val waits = mutableListOf<Double>()
        val (busy, _) = scripted(529 to emptyMap())
        assertEquals(529, (send(busy, waits) as OwnKeyResult.Answered).status)
        assertEquals(listOf(2.0, 4.0, 8.0, 16.0), waits)
        val (down, calls) = scripted(null)
        val result = send(down, mutableListOf())
        assertIs<OwnKeyResult.Unreachable>(result)
        assertEquals(5, calls())
        assertFalse(result.message.contains(secret.reveal()))
        assertEquals(OwnKeyFailure.OFFLINE, OwnKeyFailure.of(result))
    }

    @Test
    fun `statuses map to failures`() {
        val mapped = listOf(400, 401, 402, 403, 408, 429, 500).map(OwnKeyFailure::of)
        assertEquals(
            listOf(
                OwnKeyFailure.BAD_REQUEST, OwnKeyFailure.INVALID_KEY, OwnKeyFailure.BILLING, OwnKeyFailure.FORBIDDEN,
                OwnKeyFailure.OVERLOADED, OwnKeyFailure.RATE_LIMITED, OwnKeyFailure.OVERLOADED,
            ),
            mapped,
        )
    }
}
