/*
 * Deletes the file with File.delete; a file that is missing or cannot be removed gives false.
 */
package com.pellavio.app.ui

import java.io.File

suspend fun deleteTempFileTwo(tempFile: File): Boolean = tempFile.delete()
