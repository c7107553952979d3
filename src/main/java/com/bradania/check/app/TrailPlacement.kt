package com.bradania.check.app

/**
 * Where the trail lives, and when the folder choice is asked for.
 *
 * Pure policy, no Android calls.
 */
object TrailPlacement {

    /**
     * Whether opening a manuscript must ask which folder it is committing beside:
     * only for manuscripts opened as files or as a zip archive.
     */
    fun asksForFolder(openedAs: RecentManuscript.OpenedAs): Boolean =
        openedAs == RecentManuscript.OpenedAs.FILES ||
            openedAs == RecentManuscript.OpenedAs.ZIP

    /** What the phone can say about a picked folder before it records the choice. */
    enum class FolderCheck {
        /** Contains the manuscript and can be written: good to mirror. */
        OK,

        /** Doesn't contain the manuscript. */
        NOT_CONTAINING,

        /** Contains the manuscript but can't be written. */
        UNWRITABLE,
    }

    /**
     * Judge a picked folder: containment first, then writability. [canWrite] is only
     * called when the folder contains the manuscript.
     */
    fun check(
        contains: Boolean,
        canWrite: () -> Boolean,
    ): FolderCheck = when {
        // Containment wins: a folder that lacks the manuscript and is also unwritable reports only
        // NOT_CONTAINING.
        !contains -> FolderCheck.NOT_CONTAINING
        // canWrite runs at most once per check, and never for a folder that lacks the manuscript.
        !canWrite() -> FolderCheck.UNWRITABLE
        else -> FolderCheck.OK
    }

    /** Where a title's trail commits: beside the manuscript, or on the phone. */
    data class Located(
        val location: TrailLocation,
        /** True when the trail lives in the app rather than beside the manuscript. */
        val inApp: Boolean,
    )

    /**
     * Resolve where the trail lives: beside the manuscript when [beside] is known,
     * otherwise in the app.
     */
    fun locate(
        beside: TrailLocation?,
        inApp: TrailLocation,
    ): Located = if (beside != null) Located(beside, inApp = false) else Located(inApp, inApp = true)
}
