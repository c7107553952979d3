package com.bradania.check.ownkey

/** Why a stored key was set aside for a run; [wire] is its stable token. */
enum class OwnKeyNotUsed(val wire: String) {
    MAINLAND("mainland"),
    INVALID_KEY("invalidKey"),
    OFFLINE("offline"),
}
