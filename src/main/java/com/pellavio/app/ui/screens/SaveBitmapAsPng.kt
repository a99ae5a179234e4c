/*
 * Writes the bitmap to the file as PNG and returns compress's success flag; use closes the stream
 * even if compress throws.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap

fun saveBitmapAsPng(file: java.io.File, bmp: Bitmap): Boolean =
    java.io.FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
