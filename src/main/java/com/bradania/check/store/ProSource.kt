package com.bradania.check.store

/** What the current Pro decision rests on. */
enum class ProSource { PLAY, ACCOUNT, DEBUG }
