/*
 * Deletes one file, returning true only when the deletion succeeded.
 */
package com.pellavio.app.ui

import java.io.File

internal fun deleteFileAfterUpload(file: File) = file.delete()
