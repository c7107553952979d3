package com.bradania.check.ui

import com.bradania.check.app.PaperSourcesSpec
import java.io.File

/**
 * Copies the picked paper into the session's "papers" folder under the file named for its key.
 * A failure is returned in the result instead of being thrown.
 */
suspend fun copyPaperFile(session: ManuscriptSession, uri: String, key: String): Result<Unit> =
    runCatching {
        // The target file name comes only from the key, so repeated picks for one key land on the
        // same path.
        session.platform.documents.copyFile(uri, PaperSourcesSpec.pickedFile(File(session.copies, "papers"), key))
    }
