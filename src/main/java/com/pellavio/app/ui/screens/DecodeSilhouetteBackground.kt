package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Reads the stored silhouette background; null when the file is gone or is no picture. */
internal fun decodeSilhouetteBackground(path: String): Bitmap? =
    if (File(path).isFile) BitmapFactory.decodeFile(path) else null
