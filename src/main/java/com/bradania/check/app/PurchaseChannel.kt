package com.bradania.check.app

/** Channel through which a purchase is made. */
enum class PurchaseChannel { PLAY, DIRECT }
