/*
 * Shares the file at url as an image and shows a short toast when quickShareMediaFile reports
 * failure.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class ShareFileAction(
    private val context: Context,
    private val url: String,
) {
    suspend fun invoke(scope: CoroutineScope) {
        val shared = quickShareMediaFile(url, "image", context)
        // Only a false result shows the toast, so success stays silent.
        if (!shared) {
            Toast.makeText(context, "Teilen fehlgeschlagen", Toast.LENGTH_SHORT).show()
        }
    }
}
