/*
 * Writes cover art bytes to a file, replacing its previous contents.
 */
package com.pellavio.app.ui

import java.io.File

internal fun writeArtFile(file: File, art: ByteArray) { file.outputStream().use { it.write(art) } }
