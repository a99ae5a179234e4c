/*
 * Plays one user's statuses as a timed sequence. The database list is narrowed to the owner of the
 * opening status and ordered by creation time, and a single index picks the status shown. Effects
 * keyed on the current status id load its video, audio or music into one shared ExoPlayer, record
 * views or load viewers, and advance a progress value every 50 ms until goNext is called. Holding
 * the screen and opening the viewers sheet both stop playback and progress through the same flags.
 * A restart counter re-keys the media and progress effects so the first status can replay.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.pellavio.app.MediaCache
import com.pellavio.app.R
import com.pellavio.app.data.local.StatusEntity
import com.pellavio.app.ui.ActiveStatusFlow
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.checkStatusLiked
import com.pellavio.app.ui.deleteStatus
import com.pellavio.app.ui.likeStatus
import com.pellavio.app.ui.loadStatusViewers
import com.pellavio.app.ui.recordStatusView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Anzeigedauer eines Bild-Status ohne eigene Länge. */
private const val IMAGE_STATUS_MS = 6_000L

/**
 * Zeigt die Status eines Kontakts nacheinander, beginnend bei [statusId] (ist das keine
 * Status-Id, wird sie als Nutzer-Id genommen). Links tippen geht zurück, rechts weiter, Halten
 * pausiert. Bei eigenen Status gibt es die Liste der Betrachter, bei fremden ein Like.
 * Musik führt zur Musik-Ansicht, Name und Bild zum Profil.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusViewer(
    statusId: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onNavigateToLetheMusic: (String, String?, String?) -> Unit,
    onNavigateToProfile: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per view model, so recomposition does not build a new flow and restart
    // collection.
    val statusFlow = remember(viewModel) { ActiveStatusFlow(viewModel.statusDao.getAllStatuses()) }
    // null until the database answered, so "expired" is not shown while loading.
    val allStatuses by statusFlow.collectAsState(initial = null)
    val currentUser by viewModel.currentUser.collectAsState()
    val likedIds by viewModel.likedStatusIds.collectAsState()
    val viewers by viewModel.statusViewers.collectAsState()
    val myId = currentUser?.userId

    // The owner is fixed by the first load, so a deleted or expiring status keeps the sequence.
    var ownerId by remember { mutableStateOf<String?>(null) }
    // Runs during composition on every emission but assigns only once. It takes the owner of the
    // matching status, or statusId itself when no status has that id. Opening with a user id
    // therefore shows that user's statuses.
    allStatuses?.let { list ->
        if (ownerId == null) ownerId = list.firstOrNull { it.statusId == statusId }?.userId ?: statusId
    }
    // Sorted oldest first and recomputed only when the list or the owner changes. Before the first
    // load allStatuses is null, so the group is empty.
    val group = remember(allStatuses, ownerId) {
        allStatuses.orEmpty().filter { it.userId == ownerId }.sortedBy { it.createdAt }
    }
    // A value of -1 means not placed yet. The first non-empty group moves it to the opening
    // status. When statusId was a user id, indexOfFirst gives -1 and the clamp starts at the
    // oldest status.
    var index by remember { mutableIntStateOf(-1) }
    if (index == -1 && group.isNotEmpty()) index = group.indexOfFirst { it.statusId == statusId }.coerceAtLeast(0)
    // The clamp lets a shrunken group still yield a status. With 3 statuses and index 2, deleting
    // the last one leaves size 2 and shows index 1. An empty group gives coerceIn(0, 0), and
    // getOrNull(0) then returns null.
    val current = group.getOrNull(index.coerceIn(0, (group.size - 1).coerceAtLeast(0)))
    // While myId is null, no status counts as the user's own.
    val isMine = current != null && current.userId == myId

    // Kept as a MutableState object rather than a delegated var, so the holder itself can be
    // handed to handleStatusTap.
    val isPaused = remember { mutableStateOf(false) }
    var showViewers by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    // Long-running effects and the pointer handler keep the lambdas they started with. Reading the
    // group through this state lets goNext and the delete action see its current size.
    val latestGroup by rememberUpdatedState(group)
    // On the last status, goNext closes the viewer instead of moving past the end.
    val goNext: () -> Unit = {
        if (index < latestGroup.size - 1) index++ else onBack()
    }
    // On the first status goPrev has nowhere to go, so it bumps this counter instead. The media
    // and progress effects are keyed on the counter and start the same status over.
    var restartCount by remember { mutableIntStateOf(0) }
    val goPrev: () -> Unit = {
        if (index > 0) index-- else restartCount++
    }

    // The status screen marks whose statuses are open while the viewer shows them.
    ownerId?.let { owner ->
        DisposableEffect(owner) {
            // Keyed on the owner, so this runs once per opened owner. The returned
            // ViewingStatusDisposable is disposed when the owner changes or the viewer leaves
            // composition.
            viewModel.markStatusViewed(owner)
            ViewingStatusDisposable(viewModel)
        }
    }

    // One player serves the whole viewer and is reused for each status. Its DisposableEffect
    // result ties its cleanup to leaving composition.
    val player = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) { ExoPlayerDisposableEffect(player) }

    // Media of the current status: video or audio itself, otherwise its music from the offset.
    LaunchedEffect(current?.statusId, restartCount) {
        // Stopping and clearing first keeps the previous status's sound from playing on under an
        // image that has no music.
        player.stop()
        player.clearMediaItems()
        val status = current ?: return@LaunchedEffect
        // Video, then audio, then music decide the source. An image without music gets no source,
        // and the player stays empty.
        val source: Uri? = when {
            status.mediaType == "video" -> viewModel.resolveVideoPlaybackUri(status.mediaUrl, null)
            status.mediaType == "audio" -> Uri.parse(status.mediaUrl)
            !status.musicUrl.isNullOrBlank() -> Uri.parse(viewModel.toAbsoluteUrl(status.musicUrl))
            else -> null
        }
        if (source != null) {
            player.setMediaItem(MediaItem.fromUri(source))
            player.prepare()
            // Only background music is seeked. musicOffsetSec is in seconds, so 12.5 becomes 12500
            // ms, and a missing offset starts at 0.
            if (status.mediaType != "video" && status.mediaType != "audio") {
                player.seekTo(((status.musicOffsetSec ?: 0f) * 1000).toLong())
            }
            // Playback starts only when the user is not holding the screen and the viewers sheet
            // is closed.
            player.playWhenReady = !isPaused.value && !showViewers
        }
    }
    // Keeps the player in step when the pause or sheet state changes while the status stays the
    // same.
    LaunchedEffect(isPaused.value, showViewers) { player.playWhenReady = !isPaused.value && !showViewers }

    // Views, likes and viewers are fetched per status: viewers for own ones, the rest for others.
    LaunchedEffect(current?.statusId, isMine) {
        val status = current ?: return@LaunchedEffect
        if (isMine) {
            viewModel.loadStatusViewers(status.statusId)
        } else {
            viewModel.recordStatusView(status.statusId)
            viewModel.checkStatusLiked(status.statusId)
        }
    }

    // Progress: videos and audio follow the player, everything else runs for a fixed time.
    LaunchedEffect(current?.statusId, restartCount) {
        val status = current ?: return@LaunchedEffect
        progress = 0f
        val followsPlayer = status.mediaType == "video" || status.mediaType == "audio"
        var elapsed = 0L
        // The loop ends only through a break, which leads to goNext. A change of key cancels it at
        // the next delay.
        while (true) {
            delay(50)
            // While the screen is held or the sheet is open, ticks are skipped. Elapsed time stops
            // there and resumes from the same value.
            if (isPaused.value || showViewers) continue
            // A player that reports an error drops to the fixed timer below.
            if (followsPlayer && player.playerError == null) {
                if (player.playbackState == Player.STATE_ENDED) break
                // Duration is not positive until the media length is known, so progress stays
                // where it is until then.
                val duration = player.duration
                if (duration > 0) progress = (player.currentPosition.toFloat() / duration).coerceIn(0f, 1f)
            } else {
                // A player that failed falls back to the fixed time.
                elapsed += 50
                // Each timer tick adds 50 ms, so 6000 ms takes 120 ticks, and after 3000 ms the
                // bar stands at 0.5.
                progress = elapsed.toFloat() / IMAGE_STATUS_MS
                if (elapsed >= IMAGE_STATUS_MS) break
            }
        }
        goNext()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // allStatuses is null only before the first database answer. This check separates a status
        // that is gone from one not loaded yet, and the next check leaves a black screen while
        // loading.
        if (allStatuses != null && current == null) {
            // Expired or deleted before it could be shown.
            Column(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.status_viewer_expired), color = Color.White, fontSize = 17.sp)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onBack) { Text(stringResource(R.string.status_viewer_close_button)) }
            }
            return@Box
        }
        if (current == null) return@Box

        // Keyed on Unit, so the gesture loop never restarts and keeps goPrev and goNext from the
        // first composition. They still act on the current status because they read index and
        // latestGroup through state.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { awaitEachGesture { handleStatusTap(goPrev, goNext, isPaused) } },
            contentAlignment = Alignment.Center
        ) {
            StatusMedia(current, player)
        }

        // ── Progress and header ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.25f))
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                // Draws one bar per status: earlier ones full, the current one at progress, later
                // ones empty. Passing progress as a lambda reads it at draw time on each 50 ms
                // tick.
                group.forEachIndexed { i, _ ->
                    LinearProgressIndicator(
                        progress = { if (i < index) 1f else if (i == index) progress else 0f },
                        modifier = Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.3f),
                        drawStopIndicator = {}
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = !isMine) { onNavigateToProfile(current.userId) }
                ) {
                    CallAvatar(viewModel, current.userImage, 38.dp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(current.userName, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(statusTimeText(current), color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                    }
                }
                // Only image statuses offer a download. The save runs in the composition's scope
                // and is cancelled if the viewer leaves composition.
                if (current.mediaType == "image") {
                    IconButton(onClick = { scope.launch { saveStatusImage(context, current) } }) {
                        Icon(Icons.Default.Download, contentDescription = "Speichern", tint = Color.White)
                    }
                }
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.status_viewer_close_cd), tint = Color.White)
                }
            }
        }

        // ── Music, link and actions ─────────────────────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val musicUrl = current.musicUrl
            if (!musicUrl.isNullOrBlank()) {
                // The label joins title and artist with a middle dot, uses whichever one exists,
                // and falls back to "Musik" when both are null. A tap pauses first, so playback
                // and the progress timer halt while the music screen is in front.
                StatusChip(
                    icon = { Icon(Icons.Default.MusicNote, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp)) },
                    text = listOfNotNull(current.musicTitle, current.musicArtist).joinToString(" · ").ifBlank { "Musik" },
                    onClick = {
                        isPaused.value = true
                        onNavigateToLetheMusic(musicUrl, current.musicTitle, current.musicArtist)
                    }
                )
            }
            val linkUrl = current.linkUrl
            if (!linkUrl.isNullOrBlank()) {
                // A null or blank label shows the raw URL instead.
                StatusChip(
                    icon = { Icon(Icons.Default.Link, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp)) },
                    text = current.linkLabel?.takeIf { it.isNotBlank() } ?: linkUrl,
                    onClick = { openStatusLink(context, linkUrl) }
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isMine) {
                    // The count is the size of the viewers list the view model holds. A tap opens
                    // the sheet, which also holds playback and progress.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .clickable { showViewers = true }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Icon(Icons.Default.Visibility, contentDescription = stringResource(R.string.status_viewer_show_viewers_cd), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.status_viewer_count, viewers.size), color = Color.White, fontSize = 14.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = {
                        scope.launch {
                            // The list drops the status; the next one (if any) takes its place. A
                            // refused delete keeps the viewer on it.
                            if (viewModel.deleteStatus(current.statusId)) {
                                // Sizes are read when the delete returns. With one status left the
                                // viewer closes, and at the last position the index steps back.
                                // Otherwise the index stays and the following status moves into
                                // that slot.
                                if (latestGroup.size <= 1) onBack() else if (index >= latestGroup.size - 1) index--
                            }
                        }
                    }) {
                        Icon(Icons.Default.Delete, contentDescription = "Status löschen", tint = Color.White)
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                    // liked is captured at composition and passed as the previous state, so the
                    // toggle knows which way to flip.
                    val liked = current.statusId in likedIds
                    IconButton(onClick = { viewModel.toggleStatusLike(current.statusId, liked) }) {
                        Icon(
                            if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = stringResource(if (liked) R.string.status_viewer_unlike_cd else R.string.status_viewer_like_cd),
                            tint = if (liked) Color(0xFFE53935) else Color.White,
                            modifier = Modifier.size(30.dp)
                        )
                    }
                }
            }
        }
    }

    // While this sheet is shown, showViewers holds both playback and the progress timer.
    if (showViewers) {
        ModalBottomSheet(onDismissRequest = { showViewers = false }) {
            Text(
                stringResource(R.string.status_viewer_count, viewers.size),
                fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
            )
            if (viewers.isEmpty()) {
                Text(stringResource(R.string.status_viewer_nobody), modifier = Modifier.padding(20.dp))
            } else {
                LazyColumn(modifier = Modifier.padding(bottom = 24.dp)) {
                    // userId is the list key, so each viewer may appear only once, because
                    // LazyColumn throws on duplicate keys. A tap closes the sheet before opening
                    // the profile.
                    items(viewers, key = { it.userId }) { viewer ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { showViewers = false; onNavigateToProfile(viewer.userId) }
                                .padding(horizontal = 20.dp, vertical = 8.dp)
                        ) {
                            CallAvatar(viewModel, viewer.profileImageUrl, 40.dp)
                            Spacer(Modifier.width(12.dp))
                            // Falls back to the user id when the name is null.
                            Text(viewer.name ?: viewer.userId, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (viewer.liked) Icon(Icons.Default.Favorite, contentDescription = null, tint = Color(0xFFE53935))
                        }
                    }
                }
            }
        }
    }
}

/** Bild, Video oder Sprachaufnahme eines Status, ins Bild eingepasst. */
@Composable
private fun StatusMedia(status: StatusEntity, player: ExoPlayer) {
    // Any mediaType other than video or audio is treated as an image.
    when (status.mediaType) {
        "video" -> AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // The view only displays the shared player. What it plays is set by the media
                    // effect in StatusViewer.
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        "audio" -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Default.GraphicEq,
                contentDescription = stringResource(R.string.status_viewer_voice_cd),
                tint = Color.White,
                modifier = Modifier.size(120.dp)
            )
        }
        else -> if (status.mediaUrl.isBlank()) {
            // A blank mediaUrl has nothing to load, so a text takes the image's place.
            Text(stringResource(R.string.status_viewer_no_content), color = Color.White)
        } else {
            AsyncImage(
                model = status.mediaUrl,
                contentDescription = stringResource(R.string.status_viewer_image_cd),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Draws a rounded, half-transparent pill with an icon and one line of text, used for the music and
 * link buttons. Long text ends in an ellipsis.
 */
@Composable
private fun StatusChip(icon: @Composable () -> Unit, text: String, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(text, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** "Gerade eben" in der ersten Minute, danach die verbleibende Zeit bis zum Ablauf. */
@Composable
private fun statusTimeText(status: StatusEntity): String {
    // The time is read during composition, so the text changes only when the header recomposes,
    // not on a clock.
    val now = System.currentTimeMillis()
    if (now - status.createdAt < 60_000L) return stringResource(R.string.status_viewer_just_now)
    // Counts whole minutes left, rounded down, and 0 once expired. With 125 minutes left, the
    // hours form gets 2 and 5; with 45 minutes, the minutes form gets 45.
    val remainingMin = ((status.expiresAt - now) / 60_000L).coerceAtLeast(0L)
    return if (remainingMin >= 60) {
        stringResource(R.string.status_viewer_remaining_hm, (remainingMin / 60).toInt(), (remainingMin % 60).toInt())
    } else {
        stringResource(R.string.status_viewer_remaining_m, remainingMin.toInt())
    }
}

/** Öffnet den Link eines Status extern (Browser, Download). */
private fun openStatusLink(context: Context, url: String) {
    // A URL with neither an http nor an https prefix gets https in front, so bare host names still
    // open.
    val uri = Uri.parse(if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url")
    try {
        // NEW_TASK lets the start work from a non-activity context. Any failure, such as no app
        // for the URI, is dropped, and the tap does nothing.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) { }
}

/**
 * Like umschalten: sofort in der Anzeige, dann beim Server; bis zur Antwort gilt die Anzeige
 * (siehe checkStatusLiked), bei einem Fehler springt sie zurück.
 */
private fun MainViewModel.toggleStatusLike(statusId: String, wasLiked: Boolean) {
    // The id is marked pending before the set changes. Removing an absent id or adding one already
    // present leaves the set as it was.
    _pendingLikeIds.add(statusId)
    _likedStatusIds.update { if (wasLiked) it - statusId else it + statusId }
    // Runs in viewModelScope, so the request goes on after the viewer closes.
    viewModelScope.launch { likeStatus(this@toggleStatusLike, statusId, wasLiked) }
}

/**
 * Lädt das Status-Bild (Adresse ist absolut) und legt es in der Galerie ab (Bilder/Lethe);
 * true bei Erfolg.
 */
internal suspend fun saveImageStatusToGallery(context: Context, url: String): Boolean {
    // A new cache and HTTP client are built on every call.
    val cache = MediaCache(context.applicationContext, OkHttpClient())
    // Returns false when the cache yields no file for the URL.
    val file = cache.get(url, "status") ?: return false
    // Success means moveToPublic returned a non-null result.
    return cache.moveToPublic(file, url, isVideo = false, keepSource = true) != null
}
