package com.bradania.check.app

/**
 * Why an own-key attempt gave no advice: the backend's failures, by their wire token [id].
 */
enum class OwnKeyFailure(val id: String) {
    /** The stored key is rejected. */
    INVALID_KEY("invalidKey"),
    /** Authenticated but not permitted. */
    FORBIDDEN("forbidden"),
    /** The cap was spent, or the account has no credit. */
    BILLING("billing"),
    RATE_LIMITED("rateLimited"),
    /** Timeout or a server error. */
    OVERLOADED("overloaded"),
    /** Never reached the provider. */
    OFFLINE("offline"),
    BAD_REQUEST("badRequest"),
    /** A reply that could not be read. */
    UNREADABLE("unreadable"),
    ;

    /** Whether the user has to change something in the settings. */
    val needsSettings: Boolean get() = this == INVALID_KEY || this == FORBIDDEN || this == BILLING

    /** Text key of the note. */
    val messageKey: String get() = "ownkey.error.$id"
}
