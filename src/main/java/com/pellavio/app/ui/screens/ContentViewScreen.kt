/*
 * Shows one creator item read-only, using the same view-model holder the editor loads into and
 * taking from it only the item whose id matches. A keyed effect loads the item and drives a
 * loading flag, so the screen moves from a spinner to either the item or an error text. The like
 * button updates the shared holder at once and then tells the server. ContentViewBody lays out the
 * item and, depending on isLocked, either a purchase block or ContentHtmlView, which renders the
 * HTML in a WebView with theme colours and the user's font scale. A purchase reports through a
 * toast and reloads the item on success.
 */
package com.pellavio.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.likeContent
import com.pellavio.app.ui.loadContentForEditing
import com.pellavio.app.ui.purchaseContent
import kotlinx.coroutines.launch

/**
 * Reader for one creator item (`content_view/{contentId}`): preview image, title, creator, the
 * rich text and its media. A paid item that the server marks locked offers the purchase; after
 * a successful purchase the item is loaded again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentViewScreen(
    contentId: String,
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    navController: NavController,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loaded by viewModel.contentEditorContent.collectAsState()
    // The shared holder may still carry an earlier item; only this id's item is shown.
    val content = loaded?.takeIf { it.id == contentId }
    // Keyed on the id, so a new id starts as loading again instead of briefly showing the error
    // text.
    val isLoading = remember(contentId) { mutableStateOf(true) }
    // Not keyed to the id; it stays true until the purchase callback clears it.
    val isPurchasing = remember { mutableStateOf(false) }
    // Scale factor from the user's preferences; it multiplies the title, description and HTML text
    // sizes.
    val fontScale = userPrefs.value.fontSize

    // Runs once per id; the flag clears once loadContentForEditing returns, and if no matching
    // item is then held, the error text is shown.
    LaunchedEffect(contentId) {
        isLoading.value = true
        viewModel.loadContentForEditing(contentId)
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(content?.title ?: "", maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                actions = {
                    if (content != null) {
                        // Liked as the server has it; a like counts once, as the server counts it.
                        val liked = content.liked
                        IconButton(onClick = {
                            if (!liked) {
                                // The shared item is replaced by a liked copy with one more like
                                // before the server call, e.g. 4 becomes 5; once liked, further
                                // taps do nothing.
                                viewModel._contentEditorContent.value = content.copy(liked = true, likesCount = content.likesCount + 1)
                                viewModel.likeContent(contentId)
                            }
                        }) {
                            Icon(
                                if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = "Gefällt mir",
                                tint = if (liked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        when {
            // Spinner only while loading with no matching item; a matching item already held, as
            // during the reload after a purchase, is shown straight away.
            content == null && isLoading.value -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Loading finished without an item for this id.
            content == null -> Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Inhalt konnte nicht geladen werden.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> ContentViewBody(
                content = content,
                fontScale = fontScale,
                isPurchasing = isPurchasing.value,
                modifier = Modifier.padding(padding),
                onCreatorClick = {
                    navController.navigate("sparks_profile/${content.accountId ?: content.creatorId}")
                },
                onOpenMedia = { url ->
                    runCatching {
                        // The address is made absolute before another app is asked to open it;
                        // runCatching swallows a failure to start, e.g. when no app handles the
                        // address, so the tap then does nothing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.toAbsoluteUrl(url))))
                    }
                },
                onPurchase = {
                    isPurchasing.value = true
                    scope.launch {
                        // The flag clears in the callback whatever the result; the server's
                        // message is preferred, otherwise a fixed success or failure text is
                        // shown.
                        viewModel.purchaseContent(contentId) { ok, message ->
                            isPurchasing.value = false
                            Toast.makeText(context, message ?: if (ok) "Gekauft" else "Kauf fehlgeschlagen", Toast.LENGTH_SHORT).show()
                            // Only a successful purchase reloads, so the item's new locked state
                            // is fetched into the shared holder.
                            if (ok) scope.launch { viewModel.loadContentForEditing(contentId) }
                        }
                    }
                },
                absoluteUrl = { viewModel.toAbsoluteUrl(it) },
            )
        }
    }
}

/**
 * Lays out one item in a scrolling column; optional fields that are null or blank are left out
 * rather than shown empty.
 */
@Composable
private fun ContentViewBody(
    content: CreatorContentResponse,
    fontScale: Float,
    isPurchasing: Boolean,
    modifier: Modifier,
    onCreatorClick: () -> Unit,
    onOpenMedia: (String) -> Unit,
    onPurchase: () -> Unit,
    absoluteUrl: (String) -> String,
) {
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // Preview image at full width, 220 dp high and cropped to fit.
        content.previewImageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            AsyncImage(
                model = absoluteUrl(url),
                contentDescription = stringResource(R.string.content_editor_preview_image_cd),
                modifier = Modifier.fillMaxWidth().height(220.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Title size follows the font preference, e.g. 22 sp at scale 1.0 and 26.4 sp at 1.2.
            Text(content.title ?: "", fontSize = (22 * fontScale).sp, fontWeight = FontWeight.Bold)
            // The whole creator row is clickable; the caller opens the profile by accountId,
            // falling back to creatorId.
            Row(
                Modifier.clickable(onClick = onCreatorClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content.creatorProfileImageUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    AsyncImage(
                        model = absoluteUrl(url),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // The name falls back to the username, then to a fixed label.
                Text(
                    content.creatorName ?: content.creatorUsername ?: "Creator",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
                content.category?.takeIf { it.isNotBlank() }?.let {
                    Text("  ·  $it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            content.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = (15 * fontScale).sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            val html = content.contentHtml
            // A locked item never shows its HTML, even if some came with it; an unlocked item with
            // blank HTML shows neither block.
            if (content.isLocked) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(40.dp))
                    Spacer(Modifier.height(8.dp))
                    Text("Dieser Inhalt kostet ${content.styxCost} Styx.")
                    Spacer(Modifier.height(8.dp))
                    // Disabled while a purchase runs, so a second tap cannot start another one.
                    Button(onClick = onPurchase, enabled = !isPurchasing) {
                        if (isPurchasing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text("Für ${content.styxCost} Styx freischalten")
                    }
                }
            } else if (!html.isNullOrBlank()) {
                ContentHtmlView(html, fontScale)
            }

            // The media button is left out for a blank address and for items whose mediaType is
            // article.
            content.mediaUrl?.takeIf { it.isNotBlank() && content.mediaType != "article" }?.let { url ->
                OutlinedButton(onClick = { onOpenMedia(url) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Medien öffnen")
                }
            }
            content.musicUrl?.takeIf { it.isNotBlank() }?.let { url ->
                OutlinedButton(onClick = { onOpenMedia(url) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    // Joins the known title and artist with a dash, so a title alone gives just
                    // the title; with neither, the fixed label is used.
                    Text(listOfNotNull(content.musicTitle, content.musicArtist).joinToString(" – ").ifBlank { "Musik abspielen" })
                }
            }
            // Shows the count as held, so it already includes an optimistic like.
            Text("♥ ${content.likesCount}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** The item's rich text in a WebView, coloured like the theme and scaled with the font size. */
@Composable
private fun ContentHtmlView(html: String, fontScale: Float) {
    // Colours are read from the theme on each composition, so the page follows the current scheme.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val background = MaterialTheme.colorScheme.surface.toArgb()
    // Masking with 0xFFFFFF drops the alpha byte so %06X prints exactly six hex digits, e.g.
    // 0xFF1C1B1F becomes #1C1B1F; %% yields a literal percent sign. Font size is 16 px times the
    // scale, truncated, e.g. 1.3 gives 20px.
    val css = "body{color:#%06X;background:#%06X;font-size:%dpx;margin:0;word-wrap:break-word}img,video{max-width:100%%;height:auto}"
        .format(textColor and 0xFFFFFF, background and 0xFFFFFF, (16 * fontScale).toInt())
    // The item's HTML goes into the body as it is, after the style block.
    val page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>$css</style></head><body>$html</body></html>"
    // The page is loaded in update with a fixed base address, against which relative image and
    // video addresses in the HTML resolve; the view is at least 200 dp high.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript stays off for item HTML, and the WebView's own scroll bar is hidden.
                settings.javaScriptEnabled = false
                isVerticalScrollBarEnabled = false
            }
        },
        update = { it.loadDataWithBaseURL("https://app.example/", page, "text/html", "utf-8", null) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp).clip(RoundedCornerShape(8.dp)),
    )
}
