package com.bradania.check.ui

import com.bradania.check.app.TrailPlacement

/**
 * Asks the document provider whether the chosen folder can hold the trail for the opened document.
 * A provider that throws counts as an unwritable folder.
 */
suspend fun checkTrailFolderSafely(
    session: ManuscriptSession,
    folderUri: String,
): TrailPlacement.FolderCheck =
    runCatching { session.platform.documents.checkTrailFolder(folderUri, session.recent, session.opened) }
        .getOrDefault(TrailPlacement.FolderCheck.UNWRITABLE)
