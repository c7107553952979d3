/*
 * Pairs each email sign-in failure with the key of its suggested text.
 */
package com.bradania.check.store

/** Why signing in by email failed. */
enum class SignInProblem(val suggestedKey: String) {
    INVALID_EMAIL("purchase.email.problem.invalid_email"),
    CODE_INVALID("purchase.email.problem.code_invalid"),
    RATE_LIMITED("purchase.email.problem.rate_limited"),
    MAIL_UNAVAILABLE("purchase.email.problem.mail_unavailable"),
    /**
     * Shares its key with StoreNotice.OFFLINE, outside the purchase.email.problem keys.
     */
    OFFLINE("purchase.error.offline"),
}
