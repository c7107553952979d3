package com.bradania.check.ownkey

/** Fixed labels describing the key path. */
object OwnKeyTelemetry {

    /**
     * "rules" unless a model judged; then "model" for the on-device path and
     * "ownkey" for the cloud path.
     */
    fun mode(usesModel: Boolean, modelJudged: Boolean, onDevice: Boolean): String = when {
        !usesModel || !modelJudged -> "rules"
        onDevice -> "model"
        else -> "ownkey"
    }

    /** The one reason a run went the way it did; null when no own key was used. */
    fun outcome(keyNotUsed: OwnKeyNotUsed?, usedOwnKey: Boolean, report: OwnKeyRunGate.Report?): String? {
        // A reason for not using the key wins even when usedOwnKey is true.
        if (keyNotUsed != null) return "not_used_${keyNotUsed.wire}"
        if (!usedOwnKey) return null
        if (report == null) return "not_sent"
        // A stop reason outranks a limit skip, so a stopped run never reports "limit".
        report.stoppedBy?.let { return it.wire }
        return if (report.skippedByLimit > 0) "limit" else "ok"
    }
}
