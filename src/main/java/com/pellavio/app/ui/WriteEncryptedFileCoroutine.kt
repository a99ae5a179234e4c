/*
 * Writes encrypted bytes to a file, overwriting anything already there.
 */
package com.pellavio.app.ui

import java.io.File

private fun writeEncryptedFile(file: File, encrypted: ByteArray) = file.writeBytes(encrypted)
