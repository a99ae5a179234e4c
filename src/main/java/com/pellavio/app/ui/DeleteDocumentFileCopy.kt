/*
 * Deletes the given file; a null file yields null instead of false.
 */
package com.pellavio.app.ui

private suspend fun deleteDocumentFileCopy(file: java.io.File?): Boolean?
{
return file?.delete()

}
