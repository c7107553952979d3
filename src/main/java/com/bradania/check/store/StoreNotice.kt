/*
 * Gives each user-facing store message the key of its suggested text; the key prefixes group them
 * into general errors, Android notices, direct-purchase messages and family-code messages.
 */
package com.bradania.check.store

/** One user-facing store message, with the key of its suggested text. */
enum class StoreNotice(val suggestedKey: String) {
    PENDING("purchase.notice.pending"),
    STORE_ERROR("purchase.error.store"),
    PRODUCTS_UNAVAILABLE("purchase.android.products"),
    /**
     * Uses the same key as SignInProblem.OFFLINE.
     */
    OFFLINE("purchase.error.offline"),
    NEEDS_SIGN_IN("purchase.android.needs_sign_in"),
    SIGNED_OUT("purchase.error.signed_out"),
    ALREADY_OWNED("purchase.error.already_owned"),
    CHECKOUT("purchase.error.checkout"),
    WEB_NOT_YET("purchase.android.web_not_yet"),
    WEB_FAMILY_NOT_YET("purchase.android.web_family_not_yet"),
    /**
     * Family refusal has a direct and a Play variant, each with its own key.
     */
    FAMILY_REFUSED("purchase.direct.family_refused"),
    CODE_EXPIRED("purchase.code.expired"),
    CODE_USED("purchase.code.used"),
    CODE_SAME_EDITION("purchase.code.same_edition"),
    PAYMENT_TIMED_OUT("purchase.direct.timed_out"),
    PLAY_FAMILY_REFUSED("purchase.android.play_family_refused"),
    SIGN_IN_TO_FINISH("purchase.android.sign_in_to_finish"),
    LINK_TAKEN("purchase.android.link_taken"),
    CLAIM_REFUSED("purchase.android.claim_refused"),
    CODE_ISSUE_UNAVAILABLE("purchase.code.issue.unavailable"),
}
