/*
 * Draws the leaderboard picked by the mode flag into a bitmap, saves it as a PNG under the app
 * cache and opens a system share chooser with a content URI to that file. Mode 0 picks the game
 * ranking, and any other value picks the current-month list. Any exception along the way is logged
 * and shown as a short toast instead of being thrown to the caller.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.pellavio.app.data.network.GameRankingEntry
import com.pellavio.app.data.network.JodLeaderboardEntry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareLeaderboard(
    ranking: List<GameRankingEntry>,
    context: Context,
    jodCurrentMonth: List<JodLeaderboardEntry>,
    leaderboardMode: MutableState<Int>,
) {
    try {
        val bitmap: Bitmap = if (leaderboardMode.value == 0) {
            createLeaderboardBitmap(ranking, context.resources)
        } else {
            createJodLeaderboardBitmap(jodCurrentMonth, context.resources)
        }
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // The file name is fixed, so each share overwrites the image from the previous one.
        val file = File(dir, "weltrangliste.png")
        // Only the file write moves to the IO dispatcher; the bitmap drawing and the chooser
        // launch stay on the caller's context.
        withContext(Dispatchers.IO) {
            saveBitmapAsPng(file, bitmap)
        }
        // getUriForFile throws if no FileProvider with this authority covers the cache share
        // directory, which ends in the catch below.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Weltrangliste teilen"))
    } catch (e: Exception) {
        Log.e("GamesScreen", "Share Fehler: ${e.message}", e)
        Toast.makeText(context, "Teilen fehlgeschlagen", Toast.LENGTH_SHORT).show()
    }
}
