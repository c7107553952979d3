package com.bradania.check.store

object PurchaseRoute {
    /**
     * Compared exactly; any other installer, or null, counts as not installed by Play.
     */
    const val PLAY_STORE = "com.android.vending"

    /**
     * Whether this install sells through Play: only when it is not a sideload build and was
     * installed by Play.
     */
    fun sellsThroughPlay(
        sideload: Boolean,
        installedByPlay: Boolean,
    ): Boolean = !sideload && installedByPlay

    /** Whether the installer package is the Play Store. */
    fun installedByPlay(installer: String?): Boolean = installer == PLAY_STORE

    /**
     * Where the product is bought on this install right now: the web unless Play sells it here,
     * otherwise Play, or [Route.PLAY_RELOAD] when Play has not listed the product.
     */
    fun route(
        sideload: Boolean,
        installedByPlay: Boolean,
        productListed: Boolean,
    ): Route =
        when {
            // A sideload build routes to the web even when Play installed it.
            !sellsThroughPlay(sideload, installedByPlay) -> Route.WEB
            productListed -> Route.PLAY
            else -> Route.PLAY_RELOAD
        }

    /**
     * PLAY_RELOAD means Play sells here but has not listed the product.
     */
    enum class Route { WEB, PLAY, PLAY_RELOAD }
}
