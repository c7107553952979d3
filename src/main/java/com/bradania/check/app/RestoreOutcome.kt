package com.bradania.check.app

/**
 * The result of a purchase restore, with the key of the message shown for it.
 */
enum class RestoreOutcome(val messageKey: String) {
    /**
     * NEEDS_SIGN_IN alone takes its key from the android namespace.
     */
    RESTORED("purchase.restore.done"),
    NOTHING_TO_RESTORE("purchase.restore.nothing"),
    OFFLINE("purchase.error.offline"),
    NEEDS_SIGN_IN("purchase.android.needs_sign_in"),
}
