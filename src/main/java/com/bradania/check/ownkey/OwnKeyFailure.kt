package com.bradania.check.ownkey

/**
 * Why an own-key attempt produced no advice. It travels the wire as a token
 * rather than as an HTTP status.
 */
enum class OwnKeyFailure(
    val wire: String,
) {
    /** The stored key is rejected. The key is the problem. */
    INVALID_KEY("invalidKey"),

    /** Authenticated but not permitted (spend cap, org policy). */
    FORBIDDEN("forbidden"),

    /** Payment required: the cap was spent, or the account has no credit. */
    BILLING("billing"),

    /** The provider is throttling us. */
    RATE_LIMITED("rateLimited"),

    /** Timeout or a server error. */
    OVERLOADED("overloaded"),

    /** Never reached the provider; built from [OwnKeyResult.Unreachable]. */
    OFFLINE("offline"),

    /** The request itself was rejected. */
    BAD_REQUEST("badRequest"),

    /** A reply the client cannot read. */
    UNREADABLE("unreadable"),

    /**
     * Each wire token is parsed back by fromWire and also forms messageKey, e.g.
     * "ownkey.error.rateLimited". Tokens must stay unique, and renaming one changes both.
     */
    ;

    /** Retrying these is pointless. */
    val isPermanent: Boolean
        get() =
            this == INVALID_KEY ||
                this == FORBIDDEN ||
                this == BILLING ||
                this == BAD_REQUEST

    /** Whether the user has to change something in the settings. */
    val needsSettings: Boolean
        get() = this == INVALID_KEY || this == FORBIDDEN || this == BILLING

    /** Localization key for the note. */
    val messageKey: String get() = "ownkey.error.$wire"

    companion object {
        /**
         * Maps an HTTP status to a failure.
         */
        fun of(status: Int): OwnKeyFailure =
            when (status) {
                // 401 is the only status taken to mean the key itself is bad. It is permanent and
                // sends the user to settings.
                401 -> INVALID_KEY
                403 -> FORBIDDEN
                402 -> BILLING
                // Not permanent, so a throttled call may be retried.
                429 -> RATE_LIMITED
                // 408 and 409 count as transient, like server errors, and are therefore retryable.
                408, 409 -> OVERLOADED
                in 500..599 -> OVERLOADED
                // Any other status means the request itself was rejected.
                else -> BAD_REQUEST
            }

        /**
         * One mapping instead of one per caller. Null when no note is
         * warranted, as for [OwnKeyResult.NotSent].
         */
        fun of(result: OwnKeyResult): OwnKeyFailure? =
            when (result) {
                is OwnKeyResult.Answered -> result.failure
                is OwnKeyResult.Unreachable -> OFFLINE
                is OwnKeyResult.NotSent -> null
            }

        /** Null on an absent or unknown token. */
        fun fromWire(wire: String?): OwnKeyFailure? = entries.firstOrNull { it.wire == wire }
    }
}
