package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Deletes the file on the IO dispatcher and returns File.delete's success flag.
 */
suspend inline fun deleteTexFile(texFile: File) = withContext(Dispatchers.IO) { texFile.delete() }
