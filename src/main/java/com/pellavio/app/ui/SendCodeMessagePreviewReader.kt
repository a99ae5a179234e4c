/*
 * Builds a text preview of a file by reading at most 256 KiB, decoding it as UTF-8 and keeping the
 * first previewCharLimit characters, with a flag for whether content was cut.
 */
package com.pellavio.app.ui

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

class SendCodeMessagePreviewReader(
    private val file: File?,
    private val previewCharLimit: Int,
    private val fileSize: Long
) {
    operator fun invoke(): Pair<String, Boolean> {
        return try {
            val maxRead = 256 * 1024
            val bos = ByteArrayOutputStream()
            FileInputStream(file!!).use { fis ->
                val buf = ByteArray(8192)
                var total = 0
                while (total < maxRead) {
                    val n = fis.read(buf)
                    if (n <= 0) break
                    // Caps the last chunk so total stops exactly at maxRead, e.g. at total 258048
                    // an 8192-byte read copies only 4096.
                    val toCopy = minOf(n, maxRead - total)
                    bos.write(buf, 0, toCopy)
                    total += toCopy
                }
            }
            val fullText = String(bos.toByteArray(), Charsets.UTF_8)
            val limitedText = fullText.take(previewCharLimit)
            // A 10,000-character file with limit 8000 gives 8000 characters and true.
            val isTruncated = fullText.length > previewCharLimit || fileSize > maxRead
            Pair(limitedText, isTruncated)
        } catch (_: Exception) {
            // Any failure, including a null file, yields an empty, untruncated preview.
            Pair("", false)
        }
    }
}
