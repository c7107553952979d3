package com.bradania.check.store

/** Why linking a receipt to somebody's account did not happen. */
enum class ClaimFailure {
    /** The session is gone; the person has to sign in again. */
    NO_SESSION,
    /** A passing problem; trying again later may succeed. */
    TRANSIENT,
    /** The server refused this receipt. Retrying would get the same answer. */
    REFUSED,
    /** The server refused the discounted upgrade for this account; it gets
     *  its own message. */
    FAMILY_REFUSED,
}
