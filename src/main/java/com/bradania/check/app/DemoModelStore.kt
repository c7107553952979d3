package com.bradania.check.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The model store of the demo path, where no model can be downloaded. [fakeModel] (the --fakeModel
 * launch flag) starts it installed; an install walks through the download and verify states. Its
 * model is not a signed file, so it installs only where [allowUnsigned] (outside a release).
 */
class DemoModelStore(
    private val fakeModel: Boolean,
    private val allowUnsigned: Boolean,
    private val scope: CoroutineScope,
) : LocalModelStore {
    private val mutable = MutableStateFlow(initial())
    override val state: StateFlow<LocalModelStore.State> = mutable.asStateFlow()
    private var job: Job? = null

    private fun initial(): LocalModelStore.State =
        if (fakeModel && allowUnsigned) LocalModelStore.State.Installed else LocalModelStore.State.NotInstalled

    override fun refresh() {}

    override fun install() {
        if (job?.isActive == true || state.value == LocalModelStore.State.Installed) return
        job = scope.launch {
            for (step in 0..10) {
                mutable.value = LocalModelStore.State.Downloading(step / 10.0)
                delay(100)
            }
            mutable.value = LocalModelStore.State.Verifying
            delay(200)
            mutable.value = if (allowUnsigned) LocalModelStore.State.Installed
            else LocalModelStore.State.Failed("model.failed.verify")
        }
    }

    override fun cancel() {
        job?.cancel()
        job = null
        if (state.value != LocalModelStore.State.Installed) mutable.value = LocalModelStore.State.NotInstalled
    }

    override fun remove() {
        cancel()
        mutable.value = LocalModelStore.State.NotInstalled
    }
}
