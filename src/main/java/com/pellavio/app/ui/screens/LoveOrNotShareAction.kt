/*
 * Captures the rendered graphics layer as a bitmap and writes it as a PNG under the cache "share"
 * folder, with the millisecond time in the name. It then offers the file to other apps through a
 * chooser. The file is exposed through the packageName.fileprovider authority, and the intent
 * grants read access to that URI so the receiving app can open it.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoveOrNotShareAction(
    private val graphicsLayer: GraphicsLayer,
    private val ctx: Context
) {
    suspend fun share() {
        // toImageBitmap suspends, so share must run in a coroutine, and the capture happens before
        // the switch to IO.
        val bitmap = graphicsLayer.toImageBitmap().asAndroidBitmap()
        val file = withContext(Dispatchers.IO) {
            val dir = File(ctx.cacheDir, "share").also { it.mkdirs() }
            val f = File(dir, "loveornot_${System.currentTimeMillis()}.png")
            FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            f
        }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(intent, "Teilen"))
    }
}
