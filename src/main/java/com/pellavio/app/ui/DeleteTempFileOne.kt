/*
 * Deletes the given file and reports whether File.delete removed it.
 */
package com.pellavio.app.ui

import java.io.File

suspend fun deleteTempFileOne(tempFile: File): Boolean = tempFile.delete()
