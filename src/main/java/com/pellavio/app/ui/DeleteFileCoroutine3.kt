/*
 * Deletes one file and returns false when nothing was removed.
 */
package com.pellavio.app.ui

import java.io.File

private fun deleteFileAfterUpload3(file: File) = file.delete()
