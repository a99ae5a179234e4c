package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pellavio.app.R

/**
 * Spielt einen einbettbaren Video-Link ([embedType] "youtube", "tiktok" oder "instagram") über dem
 * Chat ab: [playUrl] ist die Einbettungs-Adresse, [originalUrl] der Link selbst.
 */
@Composable
internal fun EmbedPlayerDialog(playUrl: String, embedType: String, originalUrl: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        EmbedPlayerDialogLambda(onDismiss, playUrl, embedType, context, originalUrl)()
    }
}

/**
 * Die Player-Karte: Name der Plattform, "Im Browser öffnen" (der Originallink, der Dialog schließt)
 * und Schließen, darunter die eingebettete Seite (YouTube quer, TikTok und Instagram hochkant).
 */
@Composable
internal fun EmbedPlayerDialogContent(playUrl: String, embedType: String, context: Context, originalUrl: String, onDismiss: () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            val platform = when (embedType) { "youtube" -> "YouTube"; "tiktok" -> "TikTok"; "instagram" -> "Instagram"; else -> embedType }
            Text(platform, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IconButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(originalUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                onDismiss()
            }) { Icon(Icons.Default.OpenInNew, "Im Browser öffnen", tint = Color.White) }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.generic_close_button_text), tint = Color.White) }
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webChromeClient = WebChromeClient()
                    loadUrl(playUrl)
                }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.fillMaxWidth().aspectRatio(if (embedType == "youtube") 16f / 9f else 9f / 16f)
        )
    }
}
