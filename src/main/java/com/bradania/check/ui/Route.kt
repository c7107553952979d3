package com.bradania.check.ui

/** Deep navigation: a plain state-driven route. */
sealed interface Route {
    /**
     * Holds no state, so all instances compare equal in state-driven navigation.
     */
    data object Manuscript : Route
    /** The compare screen for the entry at [index]. */
    data class Compare(val index: Int) : Route
}
