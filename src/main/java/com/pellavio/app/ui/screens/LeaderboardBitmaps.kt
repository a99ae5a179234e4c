/*
 * Renders ranking lists as shareable images. The two public builders turn each entry into a rank,
 * a name and a formatted value, and pass the rows to one shared drawer. That drawer sizes the
 * bitmap from the number of rows, then paints the title and one text line per row.
 */
package com.pellavio.app.ui.screens

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import com.pellavio.app.data.network.GameRankingEntry
import com.pellavio.app.data.network.JodLeaderboardEntry

/** Weltrangliste (Münzen) als Bild zum Teilen. */
internal fun createLeaderboardBitmap(ranking: List<GameRankingEntry>, resources: Resources): Bitmap =
    drawLeaderboard("Weltrangliste", ranking.map { Triple(it.rank, it.username, "${it.totalCoins} Münzen") }, resources)

/** Monatsrangliste von JUMP or Die als Bild zum Teilen. */
internal fun createJodLeaderboardBitmap(entries: List<JodLeaderboardEntry>, resources: Resources): Bitmap =
    drawLeaderboard("JUMP or Die – dieser Monat", entries.map { Triple(it.rank, it.username, "${it.score} Punkte") }, resources)

/** Titel und eine Zeile je Platz (Platz, Name, Wert) auf dunklem Grund; eine leere Liste bekommt einen Hinweis. */
private fun drawLeaderboard(title: String, rows: List<Triple<Int, String, String>>, resources: Resources): Bitmap {
    // Density is clamped to at least 1, so every dp-based size below is never scaled down. For
    // example, a density of 2.75 gives an image 990 px wide.
    val d = resources.displayMetrics.density.coerceAtLeast(1f)
    val width = (360 * d).toInt()
    val rowH = 28 * d
    val top = 72 * d
    // An empty list is replaced by one placeholder row with rank 0. The bitmap still gets one
    // row's height, and the rank number is skipped for that row.
    val lines = rows.ifEmpty { listOf(Triple(0, "Noch keine Einträge", "")) }
    // The height is the top margin, plus one row per line, plus a bottom margin. At density 1 with
    // three rows, that is 72 + 84 + 24 = 180 px.
    val bmp = Bitmap.createBitmap(width, (top + lines.size * rowH + 24 * d).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(0xFF1B1F3B.toInt())
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD54F.toInt(); textSize = 22 * d; typeface = Typeface.DEFAULT_BOLD }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 16 * d }
    val valuePaint = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
    canvas.drawText(title, 16 * d, 44 * d, titlePaint)
    lines.forEachIndexed { i, (rank, name, value) ->
        val y = top + i * rowH + 18 * d
        if (rank > 0) canvas.drawText("$rank.", 16 * d, y, textPaint)
        canvas.drawText(name, 56 * d, y, textPaint)
        canvas.drawText(value, width - 16 * d, y, valuePaint)
    }
    return bmp
}
