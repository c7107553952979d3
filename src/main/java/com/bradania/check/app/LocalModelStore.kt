package com.bradania.check.app

import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the optional on-device model and its install lifecycle.
 */
interface LocalModelStore {

    /** Install lifecycle the screens render from. */
    sealed interface State {
        /** No weights on this device. */
        data object NotInstalled : State

        /** Download in flight, reported as a progress fraction. */
        data class Downloading(val fraction: Double) : State

        /** The downloaded weights are being verified. */
        data object Verifying : State

        /** Weights are on disk and verified. */
        data object Installed : State

        /** Install failed; [messageKey] names it for presentation. */
        data class Failed(val messageKey: String, val argument: String? = null) : State
    }

    /**
     * The current install state. isInstalled reads only its present value, so it is false while
     * Downloading or Verifying and true only for Installed.
     */
    val state: StateFlow<State>

    /** True once the weights are installed. */
    fun isInstalled(): Boolean = state.value.let { it is State.Installed }

    fun refresh()

    /** Starts the download. */
    fun install()

    /** Cancels an in-flight download. */
    fun cancel()

    /** Removes installed weights. */
    fun remove()
}
