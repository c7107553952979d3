package com.bradania.check.app

import com.bradania.check.engine.StepOutput

/**
 * Whether a step is worth stopping at: it carries a quote, or it is confirming, done or failed.
 */
private fun quoteReady(output: StepOutput): Boolean =
    output.quote != null || (output.phase?.name == "confirming" || output.done || output.error != null)
