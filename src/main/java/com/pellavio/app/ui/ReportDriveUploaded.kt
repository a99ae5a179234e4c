package com.pellavio.app.ui

/** Reports a successful Google Drive backup upload via [onResult]. */
internal fun reportDriveUploaded(onResult: (Boolean, String) -> Unit) {
    // Fixed text; unlike the SAF export, no file path is reported.
    onResult(true, "Backup auf Google Drive hochgeladen")
}
