/*
 * Adapts a model download to the local-model store: the companion maps each download state, and
 * state republishes that mapping eagerly in the given scope. Install, cancel and refresh pass
 * straight through; remove is launched on the IO dispatcher, so it returns before removal
 * finishes.
 */
package com.bradania.check.desktop

import com.bradania.check.app.LocalModelStore
import com.bradania.check.llama.JudgeModelDownload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Install, remove, and the state of the local model, on the desktop. The download
 * itself is [JudgeModelDownload]'s; this maps its states to [LocalModelStore.State].
 */
class LlamaModelStore(
    private val download: JudgeModelDownload,
    private val scope: CoroutineScope,
) : LocalModelStore {

    companion object {
        fun of(s: JudgeModelDownload.State): LocalModelStore.State = when (s) {
            // A paused download reads the same as none installed.
            JudgeModelDownload.State.Absent,
            is JudgeModelDownload.State.Paused -> LocalModelStore.State.NotInstalled
            is JudgeModelDownload.State.Downloading ->
                LocalModelStore.State.Downloading(s.fraction)
            is JudgeModelDownload.State.Verifying -> LocalModelStore.State.Verifying
            JudgeModelDownload.State.Installed -> LocalModelStore.State.Installed
            is JudgeModelDownload.State.Failed -> LocalModelStore.State.Failed(
                s.messageKey,
                when (s.reason) {
                    // Needed bytes in gigabytes to one decimal: 2_340_000_000 gives "2.3 GB", and
                    // Locale.ROOT keeps the dot.
                    JudgeModelDownload.Reason.SPACE -> "%.1f GB".format(Locale.ROOT, s.needed / 1e9)
                    // A zero status counts as none, so the detail is null.
                    JudgeModelDownload.Reason.NETWORK -> s.httpStatus?.takeIf { it != 0 }?.toString()
                    else -> null
                },
            )
        }
    }

    /**
     * Seeded with the current mapped state, so it is right before any new download state arrives.
     */
    override val state: StateFlow<LocalModelStore.State> = download.state
        .map { of(it) }
        .stateIn(scope, SharingStarted.Eagerly, of(download.state.value))

    override fun install() {
        download.start()
    }

    override fun cancel() {
        download.cancel()
    }

    override fun remove() {
        scope.launch(Dispatchers.IO) { download.remove() }
    }

    override fun refresh() {
        download.refresh()
    }
}
