package com.bradania.check.store

/**
 * The outcome of linking a purchase to an account. The UI needs to tell these
 * apart, because they call for different remedies.
 */
enum class LinkResult {
    /** Bound to this account. */
    LINKED,

    /** There were purchases, but each belongs to another account. */
    TAKEN,

    /** The account and Google both answered, and Google holds nothing to bind. */
    NOTHING_TO_LINK,

    /** There is no account to restore it to. */
    NEEDS_SIGN_IN,

    /** The device is offline, so it cannot ask. Kept apart from NOTHING_TO_LINK
     *  so the user is not told they have no purchase. */
    OFFLINE,

    /** Anything else. Worth a retry, not a verdict. */
    FAILED,
}
