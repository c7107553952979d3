package com.bradania.check.ui

import com.bradania.check.app.LocalModelStore
import com.bradania.check.app.PurchaseState

/**
 * Downloading is matched by type and Verifying by equality; every other state is not busy.
 */
internal fun LocalModelStore.State.isBusy(): Boolean =
    this is LocalModelStore.State.Downloading || this == LocalModelStore.State.Verifying

internal val PurchaseState.busy: Boolean
    get() = activity != null
