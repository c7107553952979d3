package com.bradania.check.ui

/**
 * What kind of pick is being asked for.
 */
enum class PickKind {
    MANUSCRIPT_FILES,
    MANUSCRIPT_FOLDER,
    PDF,
    /**
     * Kept apart from MANUSCRIPT_FOLDER so the two folder picks stay distinguishable.
     */
    FOLDER,
}
