/*
 * Writes a bitmap as a full-quality PNG into a share folder in the app cache, creating the folder
 * if needed, and returns the file.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

internal class GameResultFileSaver(
    private val ctx: Context,
    private val bitmap: Bitmap
) {
    fun save(): File {
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        // Each name carries the current time in milliseconds.
        val file = File(dir, "game_result_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        return file
    }
}
