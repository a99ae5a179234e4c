/*
 * Shares a graphics layer's content as an image. The layer is rendered to a bitmap and saved as a
 * PNG through GameResultFileSaver on the IO dispatcher. The file is then exposed as a FileProvider
 * content URI and offered through the system share chooser.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GameResultShare(
    private val graphicsLayer: GraphicsLayer,
    private val ctx: Context
) {
    suspend fun share() {
        val bitmap = graphicsLayer.toImageBitmap().asAndroidBitmap()
        val file = withContext(Dispatchers.IO) { GameResultFileSaver(ctx, bitmap).save() }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // This read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(intent, "Teilen"))
    }
}
