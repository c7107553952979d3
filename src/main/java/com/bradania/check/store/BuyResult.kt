package com.bradania.check.store

// How a purchase ended, so the right message can be shown.
enum class BuyResult {
    COMPLETED,
    /** The purchase was reported but is still waiting on the customer's
     *  payment to settle. */
    PENDING,
    /**
     * The customer stopped the purchase; kept apart from FAILED so it gets its own message.
     */
    CANCELLED,
    /** A hosted checkout that is waiting on the payment to arrive. */
    AWAITING_PAYMENT,
    /** A hosted checkout that needs an account first. */
    NEEDS_SIGN_IN,
    /** The account already has this. */
    ALREADY_OWNED,
    FAILED,
}
