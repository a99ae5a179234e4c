/*
 * Keeps downloaded and decrypted media as files under the app cache and publishes them to the
 * shared gallery. get and getForChat build a target path with fileFor. fetch then returns a local
 * file directly, or returns the existing non-empty target, or downloads the URL and writes it
 * through writeAtomically. That check and the download both happen while holding the Mutex that
 * lockFor returns for that path. getDecryptedForChat uses the same lock-check-write order for its
 * own target. moveToPublic and findPublicUri both derive the gallery display name from publicName,
 * so a saved copy can be found again by URL alone.
 */
package com.pellavio.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Datei-Cache für Medien unter `cacheDir/media`: allgemein nach Typ (`media/<typ>/`) oder
 * pro Chat (`media/chats/<chat>/<typ>/`), dazu entschlüsselte Kopien, Video-Vorschaubilder
 * und das Verschieben in die öffentliche Galerie (MediaStore, Ordner „Lethe“).
 * Der Dateiname ist ein Hash der URL, dieselbe URL landet also immer in derselben Datei.
 */
@Singleton
class MediaCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * Mutexes are keyed by the absolute target path and created on first request. Entries are
     * never removed, so the map gains one entry per distinct target file in the process.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    /** Lädt [url] in den allgemeinen Cache (falls nötig) und liefert die Datei; null bei Fehlern. */
    suspend fun get(url: String, type: String): File? = fetch(url, fileFor(url, typeDir(type)))

    /** Wie [get], aber im Cache des Chats [chatId]. */
    suspend fun getForChat(url: String, chatId: String, type: String): File? =
        fetch(url, fileFor(url, chatTypeDir(chatId, type)))

    fun getCachedPath(url: String, type: String): String? =
        fileFor(url, typeDir(type)).takeIf { it.isFile && it.length() > 0 }?.absolutePath

    /**
     * Same check as getCachedPath, but in media/chats/<hash of chatId>/<type>.
     */
    fun getCachedPathForChat(url: String, chatId: String, type: String): String? =
        fileFor(url, chatTypeDir(chatId, type)).takeIf { it.isFile && it.length() > 0 }?.absolutePath

    fun isCachedForChat(url: String, chatId: String, type: String): Boolean =
        getCachedPathForChat(url, chatId, type) != null

    /**
     * Lädt verschlüsselte Medien, entschlüsselt sie mit [decrypt] und legt nur die
     * entschlüsselte Fassung (Endung [ext]) im Chat-Cache ab. Liefert [decrypt] null, bleibt
     * nichts liegen und das Ergebnis ist null.
     */
    suspend fun getDecryptedForChat(
        url: String,
        chatId: String,
        type: String,
        ext: String,
        decrypt: suspend (ByteArray) -> ByteArray?,
    ): File? {
        // The name is the URL key plus ".dec." plus ext. For ext "jpg" that gives "<32
        // hex>.dec.jpg", which is distinct from the fileFor name of the same URL in the same
        // directory.
        val target = File(chatTypeDir(chatId, type), "${keyOf(url)}.dec.$ext")
        // Concurrent callers for the same URL, chat, type and ext wait here. The first one
        // downloads and decrypts; the rest find the finished file at the next check.
        return lockFor(target).withLock {
            if (target.isFile && target.length() > 0) return@withLock target
            // download also reads non-http local paths. An HTTP error, a missing file or an
            // exception yields null here, and nothing is written.
            val bytes = withContext(Dispatchers.IO) { download(url) } ?: return@withLock null
            // An exception thrown by decrypt counts like a null result: no file is created and the
            // lock block returns null.
            val plain = try { decrypt(bytes) } catch (e: Exception) { null } ?: return@withLock null
            // writeAtomically returns target, which becomes the result of withLock and of this
            // method.
            withContext(Dispatchers.IO) { writeAtomically(target) { it.writeBytes(plain) } }
        }
    }

    /**
     * Thumbnails live in cacheDir/video_thumbs, outside rootDir, under the URL key plus ".jpg".
     * There is no download here; a missing or empty file gives null.
     */
    fun getVideoThumbnailFile(url: String): File? =
        File(thumbDir(context), "${keyOf(url)}.jpg").takeIf { it.isFile && it.length() > 0 }

    fun saveVideoThumbnail(url: String, bitmap: Bitmap) {
        try {
            // Compressed as JPEG at quality 85 into the .tmp file first. Any failure, including in
            // compress, is logged and swallowed, and it leaves no partial thumbnail.
            writeAtomically(File(thumbDir(context), "${keyOf(url)}.jpg")) { file ->
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_CACHE").w(e, "Vorschaubild nicht gespeichert: $url")
        }
    }

    /**
     * Kopiert [file] in die öffentliche Galerie (Bilder: Pictures/Lethe, Videos: Movies/Lethe)
     * und liefert deren URI. Ohne [keepSource] wird die Quelldatei danach gelöscht.
     */
    suspend fun moveToPublic(file: File, url: String, isVideo: Boolean, keepSource: Boolean = false): Uri? =
        withContext(Dispatchers.IO) {
            // Every exception in the block, including one rethrown after cleanup, is logged and
            // turned into null.
            try {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    // The display name comes from publicName, so findPublicUri can look up this
                    // item by the same URL.
                    put(MediaStore.MediaColumns.DISPLAY_NAME, publicName(url, isVideo))
                    put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpeg")
                    // RELATIVE_PATH and IS_PENDING are set only on Android 10 and newer. With
                    // IS_PENDING = 1 the row stays hidden from other apps until the copy is done.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, publicDir(isVideo))
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                val uri = resolver.insert(collection(isVideo), values) ?: return@withContext null
                // If copying throws, the freshly inserted row is deleted before rethrowing, so no
                // empty gallery entry remains.
                val copied = try {
                    resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                } catch (e: Exception) {
                    resolver.delete(uri, null, null)
                    throw e
                }
                // copied is null only when openOutputStream returned null. A successful copy of an
                // empty file still yields 0L, which is not null.
                if (copied == null) {
                    resolver.delete(uri, null, null)
                    return@withContext null
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The values are cleared so that the update changes only IS_PENDING and does
                    // not rewrite the name or path.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                }
                // The source is removed only after the gallery copy is complete and published.
                if (!keepSource) file.delete()
                uri
            } catch (e: Exception) {
                Timber.tag("LETHE_CACHE").w(e, "moveToPublic fehlgeschlagen: $url")
                null
            }
        }

    /** Sucht die Galerie-Kopie von [url] (gleicher Dateiname wie bei [moveToPublic]). */
    suspend fun findPublicUri(url: String, isVideo: Boolean): Uri? = withContext(Dispatchers.IO) {
        try {
            val collection = collection(isVideo)
            // The query matches on display name only and takes the first row; with no match it
            // returns null, and so does any query exception.
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME}=?",
                arrayOf(publicName(url, isVideo)),
                null
            )?.use { c -> if (c.moveToFirst()) android.content.ContentUris.withAppendedId(collection, c.getLong(0)) else null }
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun fetch(url: String, target: File): File? {
        // Local paths need no download.
        localFile(url)?.let { return it }
        return lockFor(target).withLock {
            // Second check under the lock: a caller that waited behind another download of the
            // same target returns the finished file without fetching again.
            if (target.isFile && target.length() > 0) return@withLock target
            // The lock stays held during the download and the write, so other callers for this
            // target suspend until both are done.
            withContext(Dispatchers.IO) {
                val bytes = download(url) ?: return@withContext null
                writeAtomically(target) { it.writeBytes(bytes) }
            }
        }
    }

    private fun download(url: String): ByteArray? {
        if (!url.startsWith("http")) return localFile(url)?.readBytes()
        return try {
            // execute blocks the thread, which is why every caller runs download inside
            // Dispatchers.IO. use closes the response on every path.
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Timber.tag("LETHE_CACHE").w("Download fehlgeschlagen (${response.code}): $url")
                    null
                } else {
                    // The whole body is read into memory.
                    response.body?.bytes()
                }
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_CACHE").w(e, "Download fehlgeschlagen: $url")
            null
        }
    }

    private fun localFile(url: String): File? {
        val path = when {
            url.startsWith("file://") -> url.removePrefix("file://")
            url.startsWith("/") -> url
            else -> return null
        }
        return File(path).takeIf { it.isFile }
    }

    // One lock per target file, so two callers never download the same file at once.
    private fun lockFor(target: File): Mutex = locks.getOrPut(target.absolutePath) { Mutex() }

    /**
     * safe turns the type into a single path segment, so "voice note" becomes the directory
     * "voice_note".
     */
    private fun typeDir(type: String) = File(rootDir(context), safe(type))

    /**
     * The chat id is hashed, so every chat gets a fixed-length directory name: media/chats/<32
     * hex>/<type>.
     */
    private fun chatTypeDir(chatId: String, type: String) = File(File(File(rootDir(context), "chats"), keyOf(chatId)), safe(type))

    private fun fileFor(url: String, dir: File): File = File(dir, keyOf(url) + extensionOf(url))

    private fun collection(isVideo: Boolean): Uri =
        if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private fun publicDir(isVideo: Boolean) =
        (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Lethe"

    companion object {
        /** Wurzel des Medien-Caches; CacheMaintenanceWorker hält sie klein. */
        fun rootDir(context: Context) = File(context.cacheDir, "media")

        fun thumbDir(context: Context) = File(context.cacheDir, "video_thumbs")

        /**
         * SHA-256 over the UTF-8 bytes gives 64 hex digits, two per byte including negative bytes.
         * Only the first 32 are kept, so 128 bits of the hash name each file.
         */
        internal fun keyOf(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)

        /** Endung aus dem URL-Pfad (ohne Query), höchstens fünf Zeichen; sonst keine. */
        internal fun extensionOf(url: String): String {
            val name = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
            val ext = name.substringAfterLast('.', "")
            return if (ext.isNotEmpty() && ext.length <= 5 && ext.all { it.isLetterOrDigit() }) ".${ext.lowercase()}" else ""
        }

        /**
         * Takes 16 hex digits of the key, e.g. "lethe_<16 hex>.jpg". The suffix follows isVideo,
         * not the real format, and matches the MIME type moveToPublic sets.
         */
        internal fun publicName(url: String, isVideo: Boolean) =
            "lethe_${keyOf(url).take(16)}" + if (isVideo) ".mp4" else ".jpg"

        /**
         * Every character outside A–Z, a–z, 0–9, "_" and "-" becomes "_", so "../x" becomes "___x"
         * and cannot leave the cache directory.
         */
        private fun safe(part: String) = part.replace(Regex("[^A-Za-z0-9_-]"), "_")

        /** Schreibt erst in eine .tmp-Datei und benennt sie dann um, damit nie halbe Dateien im Cache liegen. */
        internal fun writeAtomically(target: File, write: (File) -> Unit): File {
            target.parentFile?.mkdirs()
            // The temp file sits next to the target, so a rename stays within one directory.
            val tmp = File(target.parentFile, target.name + ".tmp")
            try {
                write(tmp)
                // If renameTo fails, the data is copied over the target instead, replacing any
                // existing file.
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
            } finally {
                // On a failed write the exception still propagates, but the leftover .tmp is
                // removed first.
                if (tmp.exists()) tmp.delete()
            }
            return target
        }
    }
}
