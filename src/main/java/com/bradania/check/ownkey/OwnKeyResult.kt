package com.bradania.check.ownkey

/** Outcome of one request. */
sealed interface OwnKeyResult {

    /**
     * The endpoint answered. success means a 2xx status; failure maps any
     * other status. The body is handed back raw and is not part of toString.
     */
    class Answered(val status: Int, val headers: Map<String, String>, val body: ByteArray) : OwnKeyResult {
        /**
         * The range is inclusive, so 299 counts as success and 300 yields a failure.
         */
        val isSuccess: Boolean get() = status in 200..299
        val failure: OwnKeyFailure? get() = if (isSuccess) null else OwnKeyFailure.of(status)

        /**
         * Headers and body stay out of toString, so logging a result shows only status and size.
         */
        override fun toString() = "Answered($status, ${body.size} bytes)"
    }

    /** No response that could be used; the message says why. */
    data class Unreachable(val message: String) : OwnKeyResult

    /** The request was not sent; the refusal tells why. */
    data class NotSent(val refusal: OwnKeyRunGate.Refusal) : OwnKeyResult
}
