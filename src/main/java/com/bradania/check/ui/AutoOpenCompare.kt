package com.bradania.check.ui

import androidx.compose.runtime.MutableState

// Once a run has finished and a comparison is requested while the manuscript screen is on top
// with nothing selected: select it in place on wide layouts, otherwise push the compare screen.
fun autoOpenCompare(model: CheckModel, r: CheckRun, wide: Boolean, selected: MutableState<Int?>) {
    val target = model.launch.showCompare
    // The bounds check stops a stale index from selecting a missing result. A selection the user
    // already made is left alone.
    if (r.phase is CheckRun.Phase.Finished && target != null && target in r.results.indices &&
        model.stack.lastOrNull() == Route.Manuscript && selected.value == null) {
        if (wide) selected.value = target else model.push(Route.Compare(target))
    }
}
