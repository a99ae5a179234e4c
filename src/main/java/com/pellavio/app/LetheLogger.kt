package com.pellavio.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Eigenes App-Log: schreibt Zeilen mit Zeitstempel in eine Datei im privaten Speicher, die der
 * Support-Ticket-Anhang und der Log-Viewer lesen, und gibt sie zusätzlich an Timber weiter.
 */
object LetheLogger {

    private const val FILE_NAME = "lethe_log.txt"
    private const val MAX_BYTES = 2L * 1024 * 1024

    @Volatile private var logFile: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY)

    /** Legt die Log-Datei fest; vorher wird nur an Timber weitergegeben. */
    fun init(context: Context) {
        logFile = File(context.applicationContext.filesDir, FILE_NAME)
    }

    /** Die Log-Datei, oder null vor [init]. */
    fun getLogFile(): File? = logFile

    fun i(tag: String, message: String) = write("I", tag, message)

    fun w(tag: String, message: String) = write("W", tag, message)

    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        if (level == "W") Timber.tag(tag).w(message) else Timber.tag(tag).i(message)
        val file = logFile ?: return
        try {
            // Past the size cap the file starts over, so the log never fills the storage.
            if (file.length() > MAX_BYTES) file.delete()
            file.appendText("${timeFormat.format(Date())} $level/$tag: $message\n")
        } catch (e: Exception) {
            Timber.tag("LETHE_LOG").w(e, "Log-Datei nicht beschreibbar")
        }
    }
}
