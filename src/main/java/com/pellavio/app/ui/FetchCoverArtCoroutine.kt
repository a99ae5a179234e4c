/*
 * Downloads cover art over HTTP into memory, yielding null when any exception occurs.
 */
package com.pellavio.app.ui

import java.net.HttpURLConnection
import java.net.URL

private fun fetchCoverArt(srvCoverUrl: String): ByteArray? = try {
    val conn = URL(srvCoverUrl).openConnection() as HttpURLConnection
    try {
        // Eight-second connect and read limits stop a stalled server from hanging the call.
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.inputStream.use { it.readBytes() }
    } finally { conn.disconnect() }
} catch (e: Exception) { null }
