package com.bradania.check.app

/**
 * Moves a title's trail from the app's own storage to the file beside the manuscript.
 */
object TrailMove {

    enum class Outcome { NOTHING_TO_MOVE, MOVED, MERGED }

    /** Every way the move can stop; the trail stays wherever it already is. */
    sealed class Failure(message: String) : Exception(message) {
        /** A trail beside the manuscript exists but won't read. */
        class BesideUnreadable :
            Failure("the trail beside the manuscript can't be read")

        /** The write beside the manuscript failed or didn't read back; the app keeps the trail. */
        class WriteFailed :
            Failure("the trail could not be written beside the manuscript")
    }

    /**
     * Move [inApp]'s trail to [beside], then delete it from [inApp]. Everything is read
     * and written before anything is removed, so any failure leaves the trail in the app.
     *
     * A trail already beside the manuscript is merged with rather than overwritten;
     * [merge] receives the trail beside first and the app's trail second.
     */
    fun move(
        inApp: TrailLocation,
        beside: TrailLocation,
        merge: (TrailDocument, TrailDocument) -> TrailDocument = TrailMerge::merging,
    ): Outcome {
        // Same id means one location; writing and then deleting it would remove the only copy.
        if (inApp.id == beside.id || !inApp.exists()) return Outcome.NOTHING_TO_MOVE
        val mine = TrailDocument.read(inApp.read())
            ?: return Outcome.NOTHING_TO_MOVE // unreadable in the app: nothing to move

        val arriving: TrailDocument
        val outcome: Outcome
        // Read comes before exists(), so a trail that exists but reads as null is refused below
        // instead of being overwritten.
        val there = beside.read()
        if (there != null) {
            val theirs = TrailDocument.read(there) ?: throw Failure.BesideUnreadable()
            // Order matters: the trail beside the manuscript goes first, the app's trail second.
            arriving = merge(theirs, mine)
            outcome = Outcome.MERGED
        } else if (beside.exists()) {
            // exists but reads as nothing: not ours to replace either.
            throw Failure.BesideUnreadable()
        } else {
            arriving = mine
            outcome = Outcome.MOVED
        }

        val encoded = arriving.encoded()
        // A write that reports success but reads back different is still a failure, so the app's
        // copy is kept.
        if (!beside.write(encoded) || beside.read() != encoded) throw Failure.WriteFailed()

        // The only removal, and reachable only behind the write and its verification.
        inApp.delete()
        return outcome
    }
}
