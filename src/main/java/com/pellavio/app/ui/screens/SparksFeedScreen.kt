/*
 * Shows a vertical feed of sparks, one full-screen page each, and lets the user like, comment on,
 * save, share, search and cast them. SparksFeedScreen collects the feed, a temporary override
 * list, a pending spark id and cast state from MainViewModel, and hosts a VerticalPager whose
 * pages are built by sparksPagerItem. Each page, SparksPage, owns its own ExoPlayer and starts
 * playback only while it is the current page and nothing is casting. The pending spark id links
 * the screen's parts: search results or other screens set it, and an effect scrolls to that spark
 * once it is in the list and then clears the id. The "+" button and the "use this sound" action
 * both open the system media picker, whose result picks one of two editor routes.
 */
package com.pellavio.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.cast.CastDiscoveryManager
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.SparkCommentResponse
import com.pellavio.app.data.network.VipSearchResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.fetchSimilarSparksAfterPage
import com.pellavio.app.ui.likeContent
import com.pellavio.app.ui.loadLikedSparksBody
import com.pellavio.app.ui.loadVipFeed
import com.pellavio.app.ui.searchVip
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Die Medientypen der Sparks im Feed (Video-Spark und Bilder-Spark). */
private val SPARK_MEDIA_TYPES = setOf("spark", "image_spark")

/**
 * Vertikaler Sparks-Feed: eine Seite je Spark (Video oder Bilder mit Musik), Likes per Doppeltipp,
 * Kommentare, Speichern, Teilen, Sound, Suche und Übertragung auf den Fernseher. Das „+“ wählt
 * Medien für einen neuen Spark und öffnet den Editor.
 */
@Composable
fun SparksFeedScreen(
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    navController: NavHostController,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val feed by viewModel.vipFeed.collectAsState()
    val override by viewModel.sparkFeedOverride.collectAsState()
    val pendingSparkId by viewModel.pendingSparkId.collectAsState()
    val likedSparks by viewModel.likedSparks.collectAsState()
    // These stay State objects rather than delegated values because they are handed down to the
    // top bar, the pages and the search overlay, which read .value themselves at their own
    // recomposition.
    val currentUser = viewModel.currentUser.collectAsState()
    val castConnected = viewModel.castDiscoveryManager.isCasting.collectAsState()
    val castAvailable = viewModel.castDiscoveryManager.castAvailable.collectAsState()
    val searchResults = viewModel.vipSearchResults.collectAsState()
    // An override list, when set, is shown as it is; otherwise only feed entries with mediaType
    // "spark" or "image_spark", or flagged live, remain. For example, a plain post that is not
    // live is dropped.
    val sparks = override ?: feed.filter { it.mediaType in SPARK_MEDIA_TYPES || it.isLive }
    // The page count is a lambda read on each layout, so the pager follows the list as batches are
    // appended or an override replaces it.
    val pagerState = rememberPagerState { sparks.size }
    val showControls = remember { mutableStateOf(true) }
    val showSearchOverlay = remember { mutableStateOf(false) }
    val showCastStatusDialog = remember { mutableStateOf(false) }
    // Ids of sparks liked or commented on in this session. The default mutableStateOf policy
    // compares sets by content, so adding an id already present leaves the state unchanged and
    // does not restart the effect that fetches similar sparks.
    val engagedSparkIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // With an override already present nothing has to load, so the spinner is skipped and an empty
    // override shows the empty message at once.
    var loaded by remember { mutableStateOf(override != null) }

    LaunchedEffect(Unit) {
        // Only the normal feed is fetched; an override list is left untouched. loaded becomes true
        // once this call returns, so until then an empty list shows the spinner.
        if (override == null) viewModel.loadVipFeed(type = "spark")
        loaded = true
        viewModel.loadLikedSparksBody()
    }
    // Leaving the feed drops a temporary feed (sound screen, search) and inserted placeholders.
    DisposableEffect(viewModel) { SparkFeedOverrideCleanup(viewModel) }
    DisposableEffect(viewModel) {
        // Cast start failures are reported as a short toast while this screen is in composition;
        // the value returned below is what runs when the effect is disposed.
        viewModel.castDiscoveryManager.setOnCastSessionStartFailed {
            Toast.makeText(context, context.getString(R.string.sparks_feed_cast_failed_toast), Toast.LENGTH_SHORT).show()
        }
        SparkCastFailedCallbackClear(viewModel)
    }
    // The TV remote steps through the feed: +1 next, -1 previous.
    DisposableEffect(viewModel, pagerState) {
        // The remote's delta is added to the current page and clamped to the valid range. With 5
        // pages, page 4 plus 1 stays at 4, and page 0 minus 1 stays at 0; with no pages the upper
        // bound is coerced from -1 up to 0.
        viewModel.castDiscoveryManager.setOnSparkNavMessage { delta ->
            scope.launch { pagerState.animateScrollToPage((pagerState.currentPage + delta).coerceIn(0, (pagerState.pageCount - 1).coerceAtLeast(0))) }
        }
        SparkNavMessageClear(viewModel)
    }
    // A spark opened from elsewhere (sound screen, link) is shown once it is in the list.
    LaunchedEffect(pendingSparkId, sparks.size) {
        // The id is cleared only after a successful scroll; while the spark is not yet in the list
        // the effect waits and runs again whenever the list size changes.
        val id = pendingSparkId ?: return@LaunchedEffect
        val index = sparks.indexOfFirst { it.id == id }
        if (index >= 0) {
            pagerState.scrollToPage(index)
            viewModel.setPendingSparkId(null)
        }
    }
    // Engaging with a spark (like, comment) brings similar ones right after it.
    LaunchedEffect(engagedSparkIds.value) {
        // Only the most recently added id is used, and only in the normal feed; in an override
        // list, or if the spark is not in the list, nothing is fetched.
        val id = engagedSparkIds.value.lastOrNull() ?: return@LaunchedEffect
        val page = sparks.indexOfFirst { it.id == id }
        if (override == null && page >= 0) viewModel.fetchSimilarSparksAfterPage(id, page)
    }
    // Near the end of the list the next batch is fetched.
    LaunchedEffect(pagerState.currentPage, sparks.size) {
        // Fetching starts on the second-to-last page. With 10 sparks, reaching page 8 calls the
        // fetch with the id of spark 8 and position 9, the last index, so new sparks are placed
        // after the end.
        if (override == null && sparks.isNotEmpty() && pagerState.currentPage >= sparks.size - 2) {
            sparks.getOrNull(pagerState.currentPage)?.let { viewModel.fetchSimilarSparksAfterPage(it.id, sparks.size - 1) }
        }
    }

    // "+": opens the editor for the picked media. A sound chosen on the sound screen
    // (pendingSoundData) is picked up by the editor.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // A video (the first, if several were picked) or a single picture goes to the editor on
        // its own; several pictures become one picture spark.
        val video = uris.firstOrNull { context.contentResolver.getType(it)?.startsWith("video") == true }
        // firstOrNull picks the first picked item whose MIME type starts with "video". Without a
        // video, singleOrNull gives the only picture, or null if several were picked.
        val single = video ?: uris.singleOrNull()
        if (single != null) {
            // The URI is encoded so its own slashes and query characters survive as a route
            // argument.
            navController.navigate("spark_editor?videoUri=" + Uri.encode(single.toString()))
        } else {
            // Several pictures go to the multi route as one argument: each URI is encoded on its
            // own and the results are joined with "|". For example, three pictures give "a|b|c".
            navController.navigate("spark_editor_multi?uris=" + uris.joinToString("|") { Uri.encode(it.toString()) })
        }
    }
    // The lambda is rebuilt whenever the list changes, so the lookup below always searches the
    // current sparks.
    val onNavigateToSparkEditor: (String) -> Unit = remember(sparks) {
        { sparkId ->
            // "Use this sound": the spark's original audio goes with the new spark.
            val spark = sparks.firstOrNull { it.id == sparkId }
            // If the spark is not found, every field but the origin id is null; the artist falls
            // back to the creator name when the spark has no music artist.
            viewModel.setPendingSoundData(
                MainViewModel.PendingSoundData(
                    soundOriginSparkId = sparkId,
                    musicTitle = spark?.musicTitle,
                    musicArtist = spark?.musicArtist ?: spark?.creatorName,
                    musicCoverUrl = spark?.previewImageUrl
                )
            )
            // The pending sound data is stored before the picker opens, so it is already set when
            // the picker's result leads to an editor route.
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
    }
    val onNavigateToContent: (String) -> Unit = { id ->
        val index = sparks.indexOfFirst { it.id == id }
        val fromSearch = searchResults.value?.sparks.orEmpty()
        when {
            // The spark is already in the feed, so the pager jumps to it directly.
            index >= 0 -> scope.launch { pagerState.scrollToPage(index) }
            fromSearch.any { it.id == id } -> {
                // The search results replace the feed with absolute media URLs, and the pending id
                // makes the effect above scroll to the chosen spark once the new list is composed.
                viewModel.setSparkFeedOverride(fromSearch.map { it.withAbsoluteMedia(viewModel) })
                viewModel.setPendingSparkId(id)
            }
            else -> navController.navigate("content_view/$id")
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // An empty list shows either a spinner or the empty message, depending on whether the
        // first load has finished.
        if (sparks.isEmpty()) {
            Column(modifier = Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (!loaded) {
                    CircularProgressIndicator(color = Color.White)
                } else {
                    Text(stringResource(R.string.sparks_empty_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.sparks_empty_subtitle), color = Color.White.copy(alpha = 0.7f))
                }
            }
        } else {
            // One page on each side of the visible page is composed ahead of time, so a
            // neighbour's player can prepare its media before the swipe; playback itself is
            // limited to the current page by SparksPage.
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                // Positions, not ids: the feed can repeat a spark.
                key = { it }
            ) { page ->
                sparksPagerItem(
                    sparks = sparks,
                    pagerState = pagerState,
                    viewModel = viewModel,
                    onNavigateBack = onNavigateBack,
                    onNavigateToLiveRoom = { creatorId -> navController.navigate("live_room/$creatorId") },
                    onNavigateToSparksProfile = { creatorId -> navController.navigate("sparks_profile/$creatorId") },
                    onNavigateToSoundScreen = { sparkId -> navController.navigate("sparks_sound/$sparkId") { SparksFeedNavOptions(this) } },
                    onNavigateToSparkEditor = onNavigateToSparkEditor,
                    fontSizeMultiplier = userPrefs.value.fontSize,
                    currentUser = currentUser,
                    castConnected = castConnected,
                    engagedSparkIds = engagedSparkIds,
                    showControls = showControls
                )(this, page)
            }
        }

        AnimatedVisibility(
            visible = showControls.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
            SparksFeedTopBar(
                onNavigateBack, castConnected, sparks, pagerState, viewModel, castAvailable, showCastStatusDialog, showSearchOverlay
            )(this)
        }

        AnimatedVisibility(
            visible = showControls.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 16.dp, bottom = 96.dp)
        ) {
            // Unlike "use this sound", this button sets no pending sound data before opening the
            // picker.
            FloatingActionButton(
                onClick = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                containerColor = Color(0xFFA8A800),
                modifier = Modifier.size(48.dp)
            ) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.sparks_feed_create), tint = Color.Black)
            }
        }

        AnimatedVisibility(visible = showSearchOverlay.value, enter = fadeIn(), exit = fadeOut()) {
            SparksFeedSearchOverlay(viewModel, onNavigateToContent, searchResults, showSearchOverlay)(this)
        }
    }

    if (showCastStatusDialog.value) {
        // The play/pause button reads the cast playing state within the dialog and closes the
        // dialog after the toggle is sent.
        AlertDialog(
            onDismissRequest = { showCastStatusDialog.value = false },
            title = { Text(stringResource(R.string.sparks_feed_cast_stream_title)) },
            text = { Text(stringResource(R.string.sparks_feed_cast_streaming)) },
            confirmButton = {
                val castPlaying by viewModel.castDiscoveryManager.castIsPlaying.collectAsState()
                TextButton(onClick = {
                    viewModel.castDiscoveryManager.castPlayPause()
                    showCastStatusDialog.value = false
                }) { Text(if (castPlaying) "Pause" else stringResource(R.string.sparks_feed_play)) }
            },
            dismissButton = { CastStatusDialogDismissButton(showCastStatusDialog) }
        )
    }
}

/**
 * Eine Seite des Feeds. Spielt nur, solange sie die aktuelle Seite ist und nicht auf dem Fernseher
 * läuft. Einfach tippen pausiert und blendet die Bedienung ein oder aus, doppelt tippen liked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SparksPage(
    spark: CreatorContentResponse,
    page: Int,
    currentPage: Int,
    currentUser: UserEntity?,
    viewModel: MainViewModel,
    castConnected: Boolean,
    onNavigateBack: () -> Unit,
    onNavigateToLiveRoom: (String) -> Unit,
    onNavigateToSparksProfile: (String) -> Unit,
    onNavigateToSoundScreen: (String) -> Unit,
    onNavigateToSparkEditor: (String) -> Unit,
    onLikeDouble: () -> Unit,
    onContentEngaged: () -> Unit,
    onShowControls: (Boolean) -> Unit,
    fontSizeMultiplier: Float
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The current page is the only page that plays; neighbour pages are composed but stay paused.
    val isActive = page == currentPage
    // A video needs both the "spark" media type and a media URL; live entries and picture sparks
    // fall through to the other branches below, and the mediaUrl!! further down relies on this
    // check.
    val isVideo = spark.mediaType == "spark" && spark.mediaUrl != null
    // Picture URLs are made absolute here, so callers can pass server paths as they are.
    val images = spark.sparkImageUrls.orEmpty().map { viewModel.toAbsoluteUrl(it) }
    val likedSparks by viewModel.likedSparks.collectAsState()

    // Keyed on the spark id, so a new spark in this page slot starts unpaused.
    var pausedByUser by remember(spark.id) { mutableStateOf(false) }
    var controlsVisible by remember { mutableStateOf(true) }
    // Both liked values are recomputed when the liked list changes; liked can then be flipped
    // locally, while initiallyLiked keeps the server's view for the like count.
    var liked by remember(spark.id, likedSparks) { mutableStateOf(likedSparks.any { it.id == spark.id }) }
    // initiallyLiked is used only to work out the like count shown.
    val initiallyLiked = remember(spark.id, likedSparks) { likedSparks.any { it.id == spark.id } }
    // Reset from the server value whenever the spark or its saved flag changes; until then taps
    // toggle it locally.
    var saved by remember(spark.id, spark.saved) { mutableStateOf(spark.saved) }
    var showComments by remember { mutableStateOf(false) }
    // Counts double taps for the heart animation; it is set back to zero after the last tap.
    var heartBurst by remember { mutableStateOf(0) }

    // ── Player state ───────────────────────────────────────────────────────
    val playerError = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val isInitialBuffering = remember { mutableStateOf(true) }
    // Portrait 9:16 until the player listener reports the video's real size.
    val videoAspectRatio = remember { mutableStateOf(9f / 16f) }
    val videoDurationMs = remember { mutableStateOf(0L) }
    val videoPositionMs = remember { mutableStateOf(0L) }
    val isSeekingVideo = remember { mutableStateOf(false) }
    // Start of the current viewing, reset each time this page becomes the current page.
    val viewStartMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the spark id, so each spark can count one view and send one loop event while its
    // page is composed.
    val viewCounted = remember(spark.id) { mutableStateOf(false) }
    val loopEventSent = remember(spark.id) { mutableStateOf(false) }

    // Remembered without a key: one player per page slot, reused if another spark moves into the
    // slot, in which case the effect below loads the new media item into it.
    val player = remember { ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ONE } }
    DisposableEffect(player) { SparksPageReleasePlayerDisposable(player) }
    // Picture sparks play their music; videos carry their own sound.
    val musicPlayer = remember(spark.id) {
        // A separate music player exists only for picture sparks with a non-blank music URL; it is
        // rebuilt for each spark, and its disposal effect is keyed on it.
        if (!isVideo && !spark.musicUrl.isNullOrBlank()) ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ONE } else null
    }
    DisposableEffect(musicPlayer) { SparksPageAudioPlayerDisposable(musicPlayer) }

    LaunchedEffect(spark.id) {
        if (isVideo) {
            // The !! is covered by the isVideo check, which requires a non-null mediaUrl.
            player.setMediaItem(MediaItem.fromUri(viewModel.toAbsoluteUrl(spark.mediaUrl!!)))
            player.prepare()
        }
        musicPlayer?.let {
            // musicPlayer is only built when musicUrl is not blank, so the !! holds here.
            it.setMediaItem(MediaItem.fromUri(viewModel.toAbsoluteUrl(spark.musicUrl!!)))
            it.prepare()
        }
    }
    DisposableEffect(player, spark.id) {
        // Each listener is registered on the shared player and removed by the disposable result
        // when the player or the spark changes, so a reused player never keeps listeners of an
        // earlier spark.
        val listener = SparkPlayerListener(spark, playerError, isBuffering, videoAspectRatio, isInitialBuffering)
        player.addListener(listener)
        SparksPagePlayerListenerDisposable(player, listener)
    }
    DisposableEffect(player, spark.id) {
        // This listener gets the page's own coroutine scope and the view start time, which the
        // page-activation effect below resets.
        val listener = SparkPlayListener(spark, viewStartMs, scope, viewCounted, viewModel)
        player.addListener(listener)
        SparksPagePlayListenerDisposable(player, listener)
    }
    DisposableEffect(player, spark.id) {
        // Listener for loop events; loopEventSent is keyed on the spark id, so it starts false for
        // each new spark.
        val listener = SparkLoopListener(scope, loopEventSent, viewStartMs, viewModel, spark)
        player.addListener(listener)
        SparksPagePlayListenerDisposable(player, listener)
    }
    // Watch time of a spark left before it counted is still reported.
    if (isActive) {
        DisposableEffect(spark.id) {
            // Only composed while this page is current: becoming current resets the start time,
            // and leaving the current page disposes the effect.
            viewStartMs.longValue = System.currentTimeMillis()
            // The view model's scope is passed rather than the page's own, whose coroutines are
            // cancelled as soon as the page leaves composition.
            SparksViewCountDisposable(spark, viewStartMs, viewModel.viewModelScope, viewCounted, viewModel)
        }
    }
    // Playback needs three things at once: this page is current, the user has not paused it, and
    // nothing is being cast.
    val shouldPlay = isActive && !pausedByUser && !castConnected
    LaunchedEffect(shouldPlay) {
        // The video player stays idle for picture sparks; only their music player follows
        // shouldPlay.
        player.playWhenReady = shouldPlay && isVideo
        musicPlayer?.playWhenReady = shouldPlay
        // Leaving the current page rewinds both players, so the spark starts from the beginning
        // next time. A user pause keeps the page current and keeps the position.
        if (!isActive) {
            player.seekTo(0)
            musicPlayer?.seekTo(0)
        }
    }
    // The app going to the background pauses the page.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle observer is created once per key set, so it reads this updated state to resume
    // only if the page should still be playing at that moment.
    val currentShouldPlay by rememberUpdatedState(shouldPlay)
    DisposableEffect(lifecycleOwner, player, musicPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> { player.pause(); musicPlayer?.pause() }
                // On return to the foreground, a spark that was paused by the user, no longer
                // current, or being cast stays paused.
                Lifecycle.Event.ON_RESUME -> if (currentShouldPlay) { if (isVideo) player.play(); musicPlayer?.play() }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        SparksPageLifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Position for the seek bar, unless the user is dragging it.
    LaunchedEffect(isActive, isVideo) {
        // isActive and isVideo are fixed values within one run, so the loop only ends when the
        // effect is cancelled by a change of either key; it polls every 250 ms.
        while (isActive && isVideo) {
            if (!isSeekingVideo.value) {
                videoPositionMs.value = player.currentPosition
                // ExoPlayer reports an unknown duration as a negative constant, so only positive
                // values update the stored duration.
                player.duration.takeIf { it > 0 }?.let { videoDurationMs.value = it }
            }
            delay(250)
        }
    }

    // Each tap reports the toggle to the server, liking or unliking; the engagement and like
    // action follow only when the spark becomes liked.
    val toggleLike: () -> Unit = {
        liked = !liked
        viewModel.likeContent(spark.id)
        if (liked) { onContentEngaged(); LikeSparkAction(viewModel, spark).run() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(spark.id) {
                // Keyed on the spark id, so the gesture handlers are rebuilt for a new spark in
                // this slot.
                detectTapGestures(
                    onTap = {
                        if (isVideo) pausedByUser = !pausedByUser
                        controlsVisible = !controlsVisible
                        onShowControls(controlsVisible)
                    },
                    onDoubleTap = {
                        heartBurst++
                        if (!liked) {
                            // A double tap never unlikes: on an already liked spark it only shows
                            // the heart again.
                            liked = true
                            onLikeDouble()
                            onContentEngaged()
                            LikeSparkAction(viewModel, spark).run()
                        }
                    }
                )
            }
    ) {
        // ── Media ───────────────────────────────────────────────────────────
        when {
            // Live entries are checked first, so they show their preview and the live button
            // whatever their media type.
            spark.isLive -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                spark.previewImageUrl?.let {
                    AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                TextButton(
                    onClick = { onNavigateToLiveRoom(spark.creatorId) },
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xFFE53935))
                ) { Text("LIVE", color = Color.White, fontWeight = FontWeight.Bold) }
            }
            isVideo -> {
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            // The factory runs once per view; the page's player is attached there
                            // and drawn without the built-in controls.
                            this.player = player
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
                // The preview image covers the video until the first buffering ends, but not after
                // a playback error, when the error text below shows instead.
                if (isInitialBuffering.value && !playerError.value) {
                    spark.previewImageUrl?.let {
                        AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                }
                if (isBuffering.value) CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
                if (playerError.value) {
                    Text("Video kann nicht abgespielt werden", color = Color.White, modifier = Modifier.align(Alignment.Center))
                }
                if (pausedByUser) {
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = stringResource(R.string.sparks_feed_play),
                        tint = Color.White.copy(alpha = 0.8f),
                        modifier = Modifier.align(Alignment.Center).size(80.dp)
                    )
                }
            }
            images.isNotEmpty() -> {
                val imagePager = rememberPagerState { images.size }
                // Pictures advance every four seconds while the page is shown.
                LaunchedEffect(shouldPlay, images.size) {
                    // With three pictures on the third (index 2), the next page is (2 + 1) % 3 =
                    // 0, so the slideshow wraps to the start. The loop stops when shouldPlay turns
                    // false and restarts when it turns true again.
                    while (shouldPlay && images.size > 1) {
                        delay(4000)
                        imagePager.animateScrollToPage((imagePager.currentPage + 1) % images.size)
                    }
                }
                HorizontalPager(state = imagePager, modifier = Modifier.fillMaxSize()) { i ->
                    AsyncImage(model = images[i], contentDescription = spark.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                // Page dots only for two or more pictures; the dot of the shown picture is fully
                // white.
                if (images.size > 1) {
                    Row(
                        modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 56.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        repeat(images.size) { i ->
                            Box(
                                Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(if (i == imagePager.currentPage) Color.White else Color.White.copy(alpha = 0.4f))
                            )
                        }
                    }
                }
            }
            else -> spark.previewImageUrl?.let {
                AsyncImage(model = it, contentDescription = spark.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }

        // Heart on double tap.
        if (heartBurst > 0) {
            // The scale flips between 1f and 1.2f on each tap: a count of 1 gives 1f, 2 gives
            // 1.2f, 3 gives 1f again.
            val heartScale by animateFloatAsState(targetValue = if (heartBurst % 2 == 0) 1.2f else 1f, label = "heart")
            // Each tap changes heartBurst and restarts this effect, so the heart hides 700 ms
            // after the last tap, not the first.
            LaunchedEffect(heartBurst) {
                delay(700)
                heartBurst = 0
            }
            Icon(
                Icons.Default.Favorite,
                contentDescription = null,
                tint = Color(0xFFE53935),
                modifier = Modifier.align(Alignment.Center).size(110.dp).scale(heartScale)
            )
        }

        // ── Actions ─────────────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 8.dp, top = 120.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(Color.DarkGray)
                    .clickable { onNavigateToSparksProfile(spark.creatorId) },
                contentAlignment = Alignment.Center
            ) {
                val avatar = spark.creatorProfileImageUrl
                if (avatar != null) {
                    AsyncImage(model = avatar, contentDescription = stringResource(R.string.sparks_feed_creator_profile), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.Person, contentDescription = stringResource(R.string.sparks_feed_creator_profile), tint = Color.White)
                }
            }
            // The count from the feed already includes an earlier like of mine.
            val likeCount = spark.likesCount + (if (liked) 1 else 0) - (if (initiallyLiked) 1 else 0)
            // Example: 10 likes from the feed, already liked by me, then unliked here: 10 + 0 - 1
            // = 9. Liked again: 10 + 1 - 1 = 10.
            SparkActionButton(
                icon = if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                tint = if (liked) Color(0xFFE53935) else Color.White,
                label = likeCount.toString(),
                contentDescription = stringResource(R.string.sparks_feed_action_like),
                onClick = toggleLike
            )
            SparkActionButton(
                icon = Icons.Default.ChatBubble,
                label = stringResource(R.string.sparks_feed_action_comment),
                contentDescription = stringResource(R.string.sparks_feed_action_comment),
                onClick = {
                    viewModel.loadSparkComments(spark.id)
                    showComments = true
                }
            )
            // The icon flips at once and the save action runs on every tap.
            SparkActionButton(
                icon = if (saved) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                tint = if (saved) Color(0xFFA8A800) else Color.White,
                label = null,
                contentDescription = stringResource(if (saved) R.string.sparks_feed_saved_cd else R.string.sparks_feed_save_cd),
                onClick = {
                    saved = !saved
                    SaveSparkAction(viewModel, spark).run()
                }
            )
            // The shared text is the title, if it is not blank, followed by a link built from the
            // spark id, on separate lines; the system chooser picks the target app.
            SparkActionButton(
                icon = Icons.Default.Share,
                label = stringResource(R.string.sparks_feed_action_share),
                contentDescription = stringResource(R.string.sparks_feed_action_share),
                onClick = {
                    val text = listOfNotNull(spark.title?.takeIf { it.isNotBlank() }, "lethe://spark/${spark.id}").joinToString("\n")
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(send, null))
                }
            )
            // The spinning disc leads to all sparks with this sound.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF222222))
                    .clickable { onNavigateToSoundScreen(spark.id) },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.MusicNote, contentDescription = stringResource(R.string.spark_editor_original_sound), tint = Color.White, modifier = Modifier.size(20.dp))
            }
        }

        // ── Details and seek bar ────────────────────────────────────────────
        Column(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()) {
            AnimatedVisibility(visible = controlsVisible, enter = fadeIn(), exit = fadeOut()) {
                // A video without a separate music URL still carries its original audio, which is
                // what the sound line and the "use this sound" button are shown for.
                with(SparkAnimatedContent(fontSizeMultiplier, onNavigateToSparksProfile, spark, onNavigateToSparkEditor, isVideo && spark.musicUrl.isNullOrBlank())) { invoke() }
            }
            if (isVideo) {
                // While paused, the seek bar stays visible even when the other controls are
                // hidden.
                AnimatedVisibility(visible = controlsVisible || pausedByUser, enter = fadeIn(), exit = fadeOut()) {
                    SparksPageSeekBar(videoDurationMs, videoPositionMs, player, castConnected, viewModel, isSeekingVideo)
                }
            } else {
                // Picture sparks have no seek bar, so this spacer keeps the details clear of the
                // navigation bar.
                Spacer(Modifier.navigationBarsPadding().height(12.dp))
            }
        }
    }

    if (showComments) {
        ModalBottomSheet(onDismissRequest = { showComments = false }) {
            // A comment sent from the sheet counts as engagement, just like a like.
            SparkCommentsSheet(viewModel, spark, currentUser, fontSizeMultiplier, onCommented = onContentEngaged)
        }
    }
}

/**
 * A round icon button with an optional caption below it.
 */
@Composable
private fun SparkActionButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String?,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color = Color.White
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(32.dp))
        }
        // A null label shows no caption, as used for the save button.
        if (label != null) Text(label, color = Color.White, fontSize = 11.sp)
    }
}

/**
 * Ersteller, Titel, Beschreibung und Sound eines Sparks. Bei Videos mit eigenem Ton kann man
 * „mit diesem Sound“ einen eigenen Spark erstellen.
 */
@Composable
internal fun SparkDetailsContent(
    onNavigateToSparksProfile: (String) -> Unit,
    spark: CreatorContentResponse,
    onNavigateToSparkEditor: (String) -> Unit,
    isVideoWithOriginalAudio: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
            .padding(start = 14.dp, end = 72.dp, top = 24.dp, bottom = 8.dp)
    ) {
        // The displayed name falls back from the username to the creator name to a generic
        // unknown-user string.
        val name = spark.creatorUsername ?: spark.creatorName ?: stringResource(R.string.sparks_feed_unknown_user)
        Text(
            "@$name",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            modifier = Modifier.clickable { onNavigateToSparksProfile(spark.creatorId) }
        )
        spark.title?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        spark.description?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(2.dp))
            Text(it, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        spark.category?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(2.dp))
            Text("#$it", color = Color(0xFFA8A800), fontSize = 13.sp)
        }
        Spacer(Modifier.height(6.dp))
        // A set music title wins, with " · artist" added when an artist is set; without one, a
        // video with its own audio shows the original-sound label with the creator's name;
        // otherwise no sound line appears.
        val sound = when {
            !spark.musicTitle.isNullOrBlank() -> "♪ ${spark.musicTitle}${spark.musicArtist?.let { " · $it" } ?: ""}"
            isVideoWithOriginalAudio -> "♪ ${stringResource(R.string.spark_editor_original_sound)} · $name"
            else -> null
        }
        if (sound != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(sound, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                // The "use this sound" button is offered only for the original audio of a video,
                // not for added music.
                if (isVideoWithOriginalAudio) {
                    Spacer(Modifier.width(8.dp))
                    // The callback receives the spark's id, the same id the feed screen uses to
                    // look up the spark's music data.
                    Text(
                        "Sound verwenden",
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFA8A800))
                            .clickable { onNavigateToSparkEditor(spark.id) }
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}

/** Kommentare eines Sparks mit Eingabe (Text, Bild oder GIF) und Antworten. */
@Composable
private fun SparkCommentsSheet(
    viewModel: MainViewModel,
    spark: CreatorContentResponse,
    currentUser: UserEntity?,
    fontSizeMultiplier: Float,
    onCommented: () -> Unit
) {
    val comments by viewModel.sparkComments.collectAsState()
    val commentText = remember { mutableStateOf("") }
    val selectedImageUri = remember { mutableStateOf<Uri?>(null) }
    val replyToUser = remember { mutableStateOf<String?>(null) }
    val isSending = remember { mutableStateOf(false) }
    val showGifPicker = remember { mutableStateOf(false) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) selectedImageUri.value = uri
    }
    // Comments of this spark and comments with an empty sparkId are kept. The list is typed as
    // List<Any>, so the key lookup below casts each item back to SparkCommentResponse.
    val items: List<Any> = comments.filter { it.sparkId == spark.id || it.sparkId.isEmpty() }

    Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.75f).padding(horizontal = 12.dp)) {
        Text(
            stringResource(R.string.sparks_feed_comments_count, items.size),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp)
        )
        // While the GIF picker is open it takes the place of the list and the input row;
        // return@Column skips the rest of the column.
        if (showGifPicker.value) {
            SparkInlineCommentsSheetContent(viewModel, spark, showGifPicker, isSending, commentText, selectedImageUri, replyToUser)(this)
            return@Column
        }
        if (items.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.sparks_feed_no_comments), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(vertical = 4.dp)) {
                // Each item's key is its comment id, taken by casting the item to
                // SparkCommentResponse.
                items(
                    count = items.size,
                    key = SparkCommentsKeyLookup({ (it as SparkCommentResponse).id }, items),
                    contentType = SparkCommentsContentTypeLookup({ SparkCommentsDefaultKey(it) ?: 0 }, items)
                ) { index -> SparkCommentsItemContent(items, currentUser, viewModel, spark, fontSizeMultiplier, replyToUser)(this, index) }
            }
        }
        HorizontalDivider()
        replyToUser.value?.let { name ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                Text(stringResource(R.string.sparks_feed_reply_to, name), fontSize = 12.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { replyToUser.value = null }, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
        }
        selectedImageUri.value?.let { uri ->
            Box(modifier = Modifier.padding(top = 4.dp)) {
                AsyncImage(model = uri, contentDescription = null, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                IconButton(onClick = { selectedImageUri.value = null }, modifier = Modifier.align(Alignment.TopEnd).size(20.dp)) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.navigationBarsPadding().padding(vertical = 6.dp)) {
            IconButton(onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                SparkCommentsAttachIcon(selectedImageUri)()
            }
            IconButton(onClick = {
                viewModel.loadTrendingGifs()
                showGifPicker.value = true
            }) {
                Icon(Icons.Default.Gif, contentDescription = null)
            }
            OutlinedTextField(
                value = commentText.value,
                onValueChange = { commentText.value = it },
                placeholder = { Text(stringResource(R.string.sparks_feed_comment_placeholder)) },
                modifier = Modifier.weight(1f).heightIn(max = 120.dp),
                maxLines = 4
            )
            // A send with blank text and no picture, or while a send is still running, is ignored.
            // A reply is sent as "@name text". isSending blocks double sends until the callback
            // returns.
            IconButton(
                onClick = {
                    val text = commentText.value.trim()
                    if ((text.isBlank() && selectedImageUri.value == null) || isSending.value) return@IconButton
                    isSending.value = true
                    // A reply starts with the name it answers.
                    val finalText = replyToUser.value?.let { "@$it $text" } ?: text
                    viewModel.postSparkComment(spark.id, finalText, selectedImageUri.value) { success ->
                        isSending.value = false
                        // Only a successful send clears the text, picture and reply target; on
                        // failure they stay, so the user can send again.
                        if (success) {
                            commentText.value = ""
                            selectedImageUri.value = null
                            replyToUser.value = null
                            onCommented()
                        }
                    }
                }
            ) { SparkCommentsSendIcon(commentText, selectedImageUri, isSending)() }
        }
    }
}

/** Ein Kommentar: Bild des Schreibers, Name, Text (und Bild/GIF), Like, Antworten, Löschen. */
@Composable
internal fun SparkCommentItem(
    comment: SparkCommentResponse,
    currentUserId: String,
    isOwn: Boolean,
    onLike: () -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    fontSizeMultiplier: Float
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            if (comment.userProfileImageUrl != null) {
                AsyncImage(model = comment.userProfileImageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The name falls back from the user name to the fake number to the unknown-user
            // string.
            Text(
                comment.userName ?: comment.userFakeNumber ?: stringResource(R.string.sparks_feed_unknown_user),
                fontWeight = FontWeight.SemiBold,
                fontSize = (13 * fontSizeMultiplier).sp
            )
            // Text and picture are independent: a comment with only a picture or a GIF shows no
            // text line. Font sizes scale with the user's setting, e.g. 14 × 1.2 = 16.8 sp.
            if (comment.text.isNotBlank()) Text(comment.text, fontSize = (14 * fontSizeMultiplier).sp)
            comment.imageUrl?.let {
                Spacer(Modifier.height(4.dp))
                AsyncImage(model = it, contentDescription = null, modifier = Modifier.width(140.dp).aspectRatio(1f).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onReply) { Text(stringResource(R.string.sparks_feed_reply), fontSize = 12.sp) }
                // Own comments can be deleted; the id decides, not the displayed name.
                if (isOwn && currentUserId.isNotEmpty()) {
                    IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onClick = onLike, modifier = Modifier.size(32.dp)) { SparkCommentItemLikeIcon(comment)() }
            Text(comment.likesCount.toString(), fontSize = 11.sp)
        }
    }
}

/**
 * Suche über dem Feed: Sparks und Beiträge. Ein Treffer öffnet den Inhalt und schließt die Suche.
 */
@Composable
internal fun SparkSearchOverlay(
    results: VipSearchResponse?,
    viewModel: MainViewModel,
    onNavigateToContent: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // This scope belongs to the overlay, not to the query effect, so a search already started is
    // not cancelled when the query changes again.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Searches once typing pauses.
    LaunchedEffect(query) {
        // A blank query starts no search and leaves the previous results as they are.
        if (query.isBlank()) return@LaunchedEffect
        // Every keystroke restarts this effect and cancels the pending delay, so the search runs
        // only after 350 ms without typing.
        delay(350)
        scope.launch { viewModel.searchVip(query.trim()) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.92f))
            .statusBarsPadding()
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(stringResource(R.string.sparks_feed_search_placeholder)) },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.sparks_feed_search_close), tint = Color.White)
            }
        }
        Spacer(Modifier.height(8.dp))
        val sparks = results?.sparks.orEmpty()
        val posts = results?.content.orEmpty()
        // The no-results line needs a non-blank query, a non-null response, and both lists empty;
        // with no response yet, nothing is shown.
        if (query.isNotBlank() && results != null && sparks.isEmpty() && posts.isEmpty()) {
            Text(stringResource(R.string.sparks_feed_no_results), color = Color.White.copy(alpha = 0.7f), modifier = Modifier.padding(16.dp))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (sparks.isNotEmpty()) {
                item { Text(stringResource(R.string.sparks_feed_section_sparks), color = Color.White, fontWeight = FontWeight.Bold) }
                // Keys get a prefix per section, so a spark and a post with the same id do not
                // clash within one LazyColumn.
                items(sparks, key = { "s_" + it.id }) { spark ->
                    SparkSearchRow(spark, viewModel, SparkSearchNavigateAction(onNavigateToContent, spark, onDismiss))
                }
            }
            if (posts.isNotEmpty()) {
                item { Text(stringResource(R.string.sparks_feed_section_posts), color = Color.White, fontWeight = FontWeight.Bold) }
                items(posts, key = { "c_" + it.id }) { post ->
                    SparkSearchRow(post, viewModel, SparkSearchNavigateAction(onNavigateToContent, post, onDismiss))
                }
            }
        }
    }
}

@Composable
private fun SparkSearchRow(item: CreatorContentResponse, viewModel: MainViewModel, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(6.dp)
    ) {
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color.DarkGray)) {
            // The thumbnail falls back to the first picture of a picture spark; with neither, only
            // the grey box is shown.
            val preview = item.previewImageUrl ?: item.sparkImageUrls?.firstOrNull()
            if (preview != null) {
                AsyncImage(model = viewModel.toAbsoluteUrl(preview), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column {
            // Untitled entries show "Spark", and a missing creator leaves the second line empty.
            Text(item.title?.takeIf { it.isNotBlank() } ?: "Spark", color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.creatorName ?: item.creatorUsername ?: "", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Solange auf den Fernseher übertragen wird, dessen Steuerung; sonst null. */
internal fun sparksPageCastSync(castConnected: Boolean, viewModel: MainViewModel?): CastDiscoveryManager? =
    if (castConnected) viewModel?.castDiscoveryManager else null

/** Server-Pfade als volle Adressen (Suchtreffer kommen roh). */
private fun CreatorContentResponse.withAbsoluteMedia(viewModel: MainViewModel) = copy(
    mediaUrl = mediaUrl?.let { viewModel.toAbsoluteUrl(it) },
    previewImageUrl = previewImageUrl?.let { viewModel.toAbsoluteUrl(it) },
    creatorProfileImageUrl = creatorProfileImageUrl?.let { viewModel.toAbsoluteUrl(it) },
)
