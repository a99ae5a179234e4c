package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream

/**
 * Turns an NV21 frame of [width]×[height] into a bitmap (through a JPEG of quality 90); null when
 * the frame cannot be decoded.
 */
internal fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap? {
    if (width <= 0 || height <= 0 || nv21.size < width * height * 3 / 2) return null
    return runCatching {
        val out = ByteArrayOutputStream()
        YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, out)
        val jpeg = out.toByteArray()
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }.getOrNull()
}
