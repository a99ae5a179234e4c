/*
 * Draws a full-screen overlay with a 75% black scrim that calls onDismiss on a tap, and a black
 * rounded card centred on it. The constructor only captures the two URLs, the embed type, the
 * context and the callback, and invoke passes them unchanged to EmbedPlayerDialogContent.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Inhalt von [EmbedPlayerDialog]: abgedunkelter Hintergrund, der bei Klick schließt, mit zentrierter Player-Karte. */
internal class EmbedPlayerDialogLambda(
  private val onDismiss: () -> Unit,
  private val playUrl: String,
  private val embedType: String,
  private val context: Context,
  private val originalUrl: String,
) {
  @Composable
  operator fun invoke() {
    Box(
      Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.75f))
        .clickable(onClick = onDismiss),
      contentAlignment = Alignment.Center,
    ) {
      // Because widthIn comes before fillMaxWidth, the 88% applies to the already capped width. A
      // 400 dp parent gives 352 dp, and a 1000 dp parent gives 0.88 × 560 ≈ 493 dp.
      Card(
        Modifier
          .widthIn(max = 560.dp)
          .fillMaxWidth(0.88f)
          // Leerer Klick-Handler, damit Klicks auf die Karte den Dialog nicht schließen
          .clickable { },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Black),
        elevation = CardDefaults.cardElevation(defaultElevation = 16.dp),
      ) {
        EmbedPlayerDialogContent(playUrl, embedType, context, originalUrl, onDismiss)
      }
    }
  }
}
