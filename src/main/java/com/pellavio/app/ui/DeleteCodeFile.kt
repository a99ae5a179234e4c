/*
 * Deletes a file on the IO dispatcher, skipping null and returning null then.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend inline fun deleteCodeFile(file: File?) = withContext(Dispatchers.IO) { file?.delete() }
