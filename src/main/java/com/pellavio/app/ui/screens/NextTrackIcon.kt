package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Komponente dient zur Darstellung der Das nächste Lied Icon UI. */
@Composable
internal fun NextTrackIcon(nextMusicUrl: String?) {
    // Icon ausgrauen wenn kein nächstes Lied in der Queue ist
    val tint = if (nextMusicUrl != null) Color.White.copy(alpha = 0.80f) else Color.White.copy(alpha = 0.25f)
    // A null nextMusicUrl only dims the tint to 25% alpha. The icon is still drawn at 18 dp.
    Icon(Icons.Default.SkipNext, contentDescription = "Nächstes Lied", modifier = Modifier.size(18.dp), tint = tint)
}
