package com.pellavio.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.pellavio.app.data.webrtc.VirtualBackgroundMode

/**
 * Knopf "Virtueller Hintergrund" im Videoanruf: aus → Unschärfe → Bild → aus. Das Bild ist der
 * Chat-Hintergrund des Gesprächspartners (schwarz, solange keiner gewählt ist).
 */
fun MainViewModel.cycleVirtualBackground() {
    val mode = VirtualBackgroundMode.entries[(_virtualBackgroundMode.value.ordinal + 1) % VirtualBackgroundMode.entries.size]
    _virtualBackgroundMode.value = mode
    val picture = _activeCallPartnerId.value?.takeIf { mode == VirtualBackgroundMode.IMAGE }
        ?.let { context.getSharedPreferences("chat_backgrounds", Context.MODE_PRIVATE).getString(it, null) }
        ?.let { uri -> runCatching { context.contentResolver.openInputStream(Uri.parse(uri))?.use(BitmapFactory::decodeStream) }.getOrNull() }
    webRtcClient?.setVirtualBackground(mode, segmentationProvider, picture)
}
