/*
 * Saves a status's media to the gallery, then reports the outcome in a short toast.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.pellavio.app.data.local.StatusEntity

internal suspend fun saveStatusImage(context: Context, status: StatusEntity) {
    val success = saveImageStatusToGallery(context, status.mediaUrl)
    Toast
        .makeText(
            context,
            if (success) "Bild gespeichert" else "Speichern fehlgeschlagen",
            Toast.LENGTH_SHORT
        )
        .show()
}
