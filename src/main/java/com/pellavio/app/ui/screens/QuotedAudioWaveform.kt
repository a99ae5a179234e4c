/*
 * Draws a small bar waveform for the voice message that a reply quotes. It first resolves the
 * quoted original through loadQuotedOriginal, keyed on the reply's quoted id. It then looks up
 * that original's media URL in the view model's waveformMap flow. If the map has no entry for the
 * URL yet, it starts loadQuotedWaveform on the IO dispatcher and recomposes whenever the collected
 * map changes. Without an original, a non-blank URL or a map entry, it draws nothing.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Die Wellenform einer zitierten Sprachnachricht. Die Antwort trägt nur die Id des Zitats, daher
 * wird das Original gesucht ([loadQuotedOriginal]) und die Wellenform seiner Audiodatei geladen
 * ([loadQuotedWaveform]); ohne Original oder Audio-Adresse bleibt das Zitat ohne Wellenform.
 */
@Composable
internal fun QuotedAudioWaveform(viewModel: MainViewModel, message: MessageEntity, color: Color) {
    // The state starts as null and restarts its producer whenever replyToMessageId changes, so a
    // reused row never keeps the original of an earlier reply.
    val original by produceState<MessageEntity?>(null, message.replyToMessageId) { loadQuotedOriginal(message, true, viewModel) }
    // A blank URL counts as missing; in both cases the composable returns before collecting or
    // loading anything.
    val url = original?.mediaUrl?.takeIf { it.isNotBlank() } ?: return
    val waveforms by viewModel.waveformMap.collectAsState()
    // Keyed on the URL, so each audio file gets one load attempt per composition. It reads
    // waveformMap.value instead of the collected snapshot, so it sees the latest map at launch and
    // skips a waveform that is already there.
    LaunchedEffect(url) { if (viewModel.waveformMap.value[url] == null) withContext(Dispatchers.IO) { loadQuotedWaveform(viewModel, url) } }
    // Until the map holds this URL, nothing is drawn; the map update that adds it recomposes this
    // function and draws the bars.
    val waveform = waveforms[url] ?: return
    val description = "Wellenform der zitierten Sprachnachricht"
    Canvas(Modifier.padding(top = 2.dp).width(120.dp).height(18.dp).semantics { contentDescription = description }) {
        val count = waveform.segmentCount
        // With zero segments there is nothing to draw, so it returns before computing a step width
        // from a zero count.
        if (count == 0) return@Canvas
        // Each segment gets an equal slice of the width. For example, 120 dp over 40 segments
        // gives a 3 dp step, a 1.8 dp bar and a 1.2 dp gap.
        val step = size.width / count
        val barW = step * 0.6f
        val minH = 2.dp.toPx()
        for (i in 0 until count) {
            // The amplitude is clamped to 0..1 and scaled to the canvas height (18 dp). The 2 dp
            // floor keeps silent segments visible as a short bar.
            val h = (waveform.amplitudes[i].coerceIn(0f, 1f) * size.height).coerceAtLeast(minH)
            // The bar is centred vertically: a 9 dp bar on an 18 dp canvas starts at 4.5 dp. A
            // corner radius of half the bar width rounds both ends.
            drawRoundRect(color.copy(alpha = 0.6f), Offset(i * step, (size.height - h) / 2f), Size(barW, h), CornerRadius(barW / 2f))
        }
    }
}
