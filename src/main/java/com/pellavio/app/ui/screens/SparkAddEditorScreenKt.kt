package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Schneidet das Bild basierend auf den Pan/Zoom-Transformationen des Nutzers.
 * Berechnet den sichtbaren Bereich im Originalbild und speichert ihn als gecroppte Datei.
 */
suspend fun cropImageWithTransform(
    context: Context,
    uri: Uri,
    containerW: Int,
    containerH: Int,
    userScale: Float,
    userOffsetX: Float,
    userOffsetY: Float
): Uri? = withContext(Dispatchers.IO) {
    try {
        // 1. Bitmap laden
        val inputStream = context.contentResolver.openInputStream(uri)
        // An unreadable uri or an image BitmapFactory cannot decode yields null instead of
        // throwing.
        val sourceBitmap = inputStream?.use { BitmapFactory.decodeStream(it) } ?: return@withContext null

        val imgWidth = sourceBitmap.width.toFloat()
        val imgHeight = sourceBitmap.height.toFloat()

        val cW = containerW.toFloat()
        val cH = containerH.toFloat()

        // Guards the divisions in fitScale against a zero or negative container size.
        if (cW <= 0f || cH <= 0f) return@withContext null

        // 2. Berechne, wie das Bild ursprünglich (ohne Zoom/Pan) in den Crop-Container passt
        // Das spiegelt ContentScale.Crop wider: Es skaliert das Bild so, dass es den ganzen Container ausfüllt,
        // und schneidet den Rest ab.
        val fitScale = max(cW / imgWidth, cH / imgHeight)
        
        // Effektive Skala des Bildes im Container (mit User-Zoom)
        val effectiveScale = fitScale * userScale

        // 3. Bestimme den sichtbaren Bereich in Bildkoordinaten
        // userOffsetX/userOffsetY ist die Verschiebung vom Mittelpunkt des Containers in Screen-Pixeln.
        // Um den Bildbereich zu finden, müssen wir den Ausschnitt berechnen, den der Container sieht.
        
        // Mittelpunkt des Containers
        val centerX = cW / 2f
        val centerY = cH / 2f

        // Abbildung von Bildkoordinaten auf Bildschirmkoordinaten:
        // screenX = centerX + (imgX - imgWidth/2) * effectiveScale + userOffsetX
        // Wir lösen nach imgX auf:
        // imgX = (screenX - centerX - userOffsetX) / effectiveScale + imgWidth/2
        
        // Wir setzen screenX auf die Ränder des Containers (0 bis cW / 0 bis cH)
        var imgCropLeft = (0f - centerX - userOffsetX) / effectiveScale + (imgWidth / 2f)
        // Example: a 2000x1000 image in a 500x500 container gives fitScale 0.5; with userScale 1
        // and no offset, left is 500 and right is 1500, so the crop is 1000 wide.
        var imgCropRight = (cW - centerX - userOffsetX) / effectiveScale + (imgWidth / 2f)
        
        var imgCropTop = (0f - centerY - userOffsetY) / effectiveScale + (imgHeight / 2f)
        var imgCropBottom = (cH - centerY - userOffsetY) / effectiveScale + (imgHeight / 2f)

        // 4. Sicherheitsgrenzen (Clamping), damit wir nicht außerhalb des Bildes croppen
        imgCropLeft = imgCropLeft.coerceIn(0f, imgWidth)
        // Clamping comes before the width and height are taken, so the region cannot extend past
        // the image edges.
        imgCropRight = imgCropRight.coerceIn(0f, imgWidth)
        imgCropTop = imgCropTop.coerceIn(0f, imgHeight)
        imgCropBottom = imgCropBottom.coerceIn(0f, imgHeight)

        // Bitmap.createBitmap rejects a zero width, so the size is kept at least 1 pixel.
        val cropW = (imgCropRight - imgCropLeft).toInt().coerceAtLeast(1)
        val cropH = (imgCropBottom - imgCropTop).toInt().coerceAtLeast(1)

        // 5. Zuschneiden
        val cropped = Bitmap.createBitmap(
            sourceBitmap,
            imgCropLeft.toInt(),
            imgCropTop.toInt(),
            cropW,
            cropH
        )

        // Speicher freigeben
        if (cropped !== sourceBitmap) sourceBitmap.recycle()

        // 6. In temporäre Datei schreiben
        val outputFile = File(context.cacheDir, "spark_crop_${System.currentTimeMillis()}.jpg")
        FileOutputStream(outputFile).use { out ->
            cropped.compress(Bitmap.CompressFormat.JPEG, 92, out)
        }
        // Recycled only after compress has finished writing the JPEG.
        cropped.recycle()

        return@withContext Uri.fromFile(outputFile)
    } catch (e: Exception) {
        // Any failure here, including createBitmap rejecting the region, makes the function return
        // null.
        Timber.tag("LETHE_SPARK").e("cropImageWithTransform Fehler: ${e.message}")
        return@withContext null
    }
}
