package com.bradania.check.store

/** What an in-flight purchase call is doing, so the screen can say so. */
enum class StoreActivity { BUYING, CLAIMING, RESTORING, AWAITING_PAYMENT }
