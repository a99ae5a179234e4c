package com.pellavio.app.ui

/** Reports a failed Google Drive upload step. A missing exception message
 *  appears as "null" in the reported text. */
internal fun reportDriveUploadFailure(
    e: Throwable?,
    onResult: (Boolean, String) -> Unit
) {
    // A null e also yields "null" through the safe call.
    onResult(false, "Google Drive Upload fehlgeschlagen: " + e?.message)
}
