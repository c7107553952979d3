package com.bradania.check.store

/** The two offers. */
enum class Offer {
    PRO,
    PRO_FAMILY;

    val playProduct: String
        get() = when (this) {
            PRO -> "com.bradania.check.pro"
            PRO_FAMILY -> "com.bradania.check.upgrade"
        }

    /** The name analytics use for the unlock. */
    val analyticsName: String
        get() = when (this) {
            // These differ from the enum names, so renaming a constant leaves analytics unchanged.
            PRO -> "pro"
            PRO_FAMILY -> "pro_bradania"
        }
}
