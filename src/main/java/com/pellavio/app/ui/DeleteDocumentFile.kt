/*
 * Deletes the given file, returning null when no file is passed.
 */
package com.pellavio.app.ui

private suspend fun deleteDocumentFile(file: java.io.File?): Boolean?
{
return file?.delete()

}
