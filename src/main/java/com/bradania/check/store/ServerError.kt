package com.bradania.check.store

/**
 * The message holds only status and code. A 401 with code_invalid keeps the session; other 401s
 * end it.
 */
internal class ServerError(
    val status: Int,
    val code: String,
    val reason: String? = null,
    val retryAfter: Int? = null,
) : Exception("$status $code") {
    /** The session must be dropped, not retried. */
    val sessionEnded get() = status == 401 && code != "code_invalid"

    /** The request may succeed when tried again later. */
    val transient get() = status >= 500 || status == 429 || code == "store_unavailable"
}
