/*
 * Deletes a cache file and reports whether the file was removed.
 */
package com.pellavio.app.ui

import java.io.File

suspend fun deleteCacheFile(cacheFile: File): Boolean {
    return cacheFile.delete()
}
