package com.pellavio.app.ui

import android.net.Uri
import coil.Coil
import timber.log.Timber

/**
 * Kopiert den gecachten Medien-Inhalt (URL) per MediaStore in die öffentliche Galerie.
 * Bilder kommen bevorzugt direkt aus dem Coil-Disk-Cache (schon auf der Platte),
 * Videos aus dem (ggf. chat-spezifischen) Medien-Cache. Nach Erfolg wird die
 * öffentliche URI memoisiert.
 */
suspend fun MainViewModel.saveMediaToGallery(url: String, isVideo: Boolean, chatId: String) {
    // Stays the failure text unless a branch below succeeds; a caught exception leaves it as is,
    // so the user always gets a message.
    var status = "Speichern in der Galerie fehlgeschlagen"
    var publicUri: Uri? = null
    try {
        // Already in the gallery: nothing is copied, and the memo maps below are left untouched.
        if (mediaCache.findPublicUri(url, isVideo) != null) {
            status = "Bereits in der Galerie gespeichert"
        } else if (isVideo) {
            // A blank chatId falls back to the general media cache.
            val videoFile = if (chatId.isNotBlank()) {
                mediaCache.getForChat(url, chatId, "video")
            } else {
                mediaCache.get(url, "video")
            }
            if (videoFile != null) {
                publicUri = mediaCache.moveToPublic(videoFile, url, true, true)
            }
        } else {
            // Bilder liegen bereits als Datei im Coil-Disk-Cache.
            val diskCache = Coil.imageLoader(context).diskCache
            diskCache?.openSnapshot(url)?.use { snapshot ->
                publicUri = mediaCache.moveToPublic(
                    snapshot.data.toFile(), url, false, true
                )
            }
            // Reached when there is no disk cache, no snapshot for the URL, or the move returned
            // null.
            if (publicUri == null) {
                // Fallback: Datei über den Medien-Cache laden.
                mediaCache.get(url, "gallery_tmp")?.let { file ->
                    publicUri = mediaCache.moveToPublic(
                        file, url, false
                    )
                }
            }
        }
        // The absent marker is cleared so later lookups use the memoized URI instead of treating
        // the media as missing.
        if (publicUri != null) {
            publicMediaUriMemo[url] = publicUri
            publicMediaAbsent.remove(url)
            status = "In Galerie gespeichert"
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_CACHE").w(e, "saveMediaToGallery fehlgeschlagen: $url")
    }
    _statusMessage.value = status
}
