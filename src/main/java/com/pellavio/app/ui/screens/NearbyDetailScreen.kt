/*
 * Shows one nearby profile that the view model already holds, reading the profile, its game
 * statistics and the per-user question map as collected flows. When the profile's user id changes,
 * a single effect loads statistics, records a visit and loads questions. The screen keeps the
 * draft question, picked image, sending flag and fullscreen picture as state holders and passes
 * them all to the content composable. A fullscreen dialog is layered over the scaffold while
 * fullscreenImageUrl is non-null, and closing it resets that value. Relative picture paths get a
 * fixed host prefix both here and in the question cards.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.network.GameProfileStats
import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadNearbyAnonQuestions
import com.pellavio.app.ui.loadNearbyProfileGameStats
import com.pellavio.app.ui.runTrackNearbyProfileVisit

/**
 * Detail of the nearby profile the list loaded into the view model: pictures, facts, game
 * statistics, an anonymous question form and the profile's answered questions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyDetailScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onProfileClick: (String) -> Unit,
) {
    // Null until the list has placed a profile in the view model; every value derived below falls
    // back for that case instead of failing.
    val profile by viewModel.selectedNearbyProfile.collectAsState()
    val gameStats by viewModel.nearbyProfileGameStats.collectAsState()
    val anonQuestions by viewModel.nearbyAnonQuestions.collectAsState()
    // An empty id means no profile yet: the load effect skips it and the question lookup just
    // finds no entry.
    val userId = profile?.userId ?: ""
    // The map is keyed by user id, so questions loaded for other profiles stay out, and only
    // answered ones are kept; for example three questions for this id, one with a null answer,
    // give a list of two.
    val answeredQuestions = anonQuestions[userId].orEmpty().filter { it.answer != null }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared by the header, the question cards and the dialog at the end of this function; a
    // non-null value is what opens the dialog.
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    // Keyed by userId, so opening another profile starts with an empty draft; rememberSaveable
    // keeps the draft across configuration changes, while the picked image and sending flag below
    // are only remembered and reset on recreation.
    val questionText = rememberSaveable(userId) { mutableStateOf("") }
    val questionImageUri = remember(userId) { mutableStateOf<Uri?>(null) }
    val isSendingQuestion = remember(userId) { mutableStateOf(false) }
    // GetContent returns null when the picker is left without a choice; that case keeps any image
    // picked earlier instead of clearing it.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) questionImageUri.value = uri
    }

    // Each opened profile counts as one visit; stats and questions are fetched for it.
    LaunchedEffect(userId) {
        // Skips the run with no profile, so no request is ever made with an empty id.
        if (userId.isNotEmpty()) {
            // The effect restarts only when userId changes, so recompositions caused by the
            // collected flows do not record extra visits or reload; the three calls are issued in
            // this order.
            viewModel.loadNearbyProfileGameStats(userId)
            viewModel.runTrackNearbyProfileVisit(userId)
            viewModel.loadNearbyAnonQuestions(userId)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(profile?.username ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        NearbyDetailScreenContent(
            padding = padding,
            profile = profile,
            userId = userId,
            onNavigateToSparksProfile = onProfileClick,
            gameStats = gameStats,
            imagePicker = imagePicker,
            viewModel = viewModel,
            scope = scope,
            answeredQuestions = answeredQuestions,
            fullscreenImageUrl = fullscreenImageUrl,
            questionText = questionText,
            questionImageUri = questionImageUri,
            isSendingQuestion = isSendingQuestion,
            snackbarHostState = snackbarHostState,
        )
    }

    // Composed after the scaffold so the dialog sits above it; it stays open exactly as long as
    // the URL is set.
    fullscreenImageUrl.value?.let { url ->
        // A profile picture pages through all of them; any other picture (a question's) stands alone.
        val images = profile?.let { nearbyProfileImages(it) }?.takeIf { url in it } ?: listOf(url)
        // The dismiss callback clears the shared state, which drops this block on the next
        // composition.
        NearbyFullscreenImage(images, url) { fullscreenImageUrl.value = null }
    }
}

/** Main picture first, then the gallery; server paths become full URLs. */
private fun nearbyProfileImages(profile: NearbyProfileResponse): List<String> =
    (listOf(profile.nearbyImageUrl) + profile.galleryUrls)
        .filterNotNull()
        .filter { it.isNotBlank() }
        .map { if (it.startsWith("http")) it else "https://app.example$it" }

/** Main picture and gallery as a swipeable strip; a tap shows the picture fullscreen. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ProfileHeader(profile: NearbyProfileResponse, fullscreenImageUrl: MutableState<String?>) {
    // The same list the fullscreen dialog rebuilds, so a tapped header page's URL is found there
    // and the dialog can page through the whole set.
    val images = nearbyProfileImages(profile)
    Box(Modifier.fillMaxWidth().height(420.dp)) {
        // With no picture at all, a grey gradient with a faint person icon fills the 420 dp header
        // instead of an empty pager.
        if (images.isEmpty()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFF90A4AE), Color(0xFF546E7A)))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(120.dp), tint = Color.White.copy(alpha = 0.4f))
            }
        } else {
            // pageCount is a lambda, so the pager reads the current number of pictures without
            // needing a new state.
            val pagerState = rememberPagerState(pageCount = { images.size })
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                GalleryPageContent(images, fullscreenImageUrl, page)
            }
            // Dots appear only with two or more pictures; the dot at pagerState.currentPage is
            // solid white, the others 40 percent opaque.
            if (images.size > 1) {
                Row(
                    Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    repeat(images.size) { i ->
                        Box(
                            Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(if (i == pagerState.currentPage) Color.White else Color.White.copy(alpha = 0.4f)),
                        )
                    }
                }
            }
        }
        // Drawn over the pager and under the text so the white name and details stay readable;
        // startY is in pixels, so the dark part begins 700 px down, not 700 dp.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)), startY = 700f)),
        )
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text("${profile.username}, ${profile.age}", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Optional facts joined with a middle dot; a null distance, or a height that is null,
            // zero or negative, drops out. Example: distanceKm 2.36 and height 180 give "2.4 km
            // entfernt · 180 cm", with the decimal separator taken from the default locale.
            val details = listOfNotNull(
                profile.distanceKm?.let { "%.1f km entfernt".format(it) },
                profile.height?.takeIf { it > 0 }?.let { "$it cm" },
            ).joinToString(" · ")
            // With neither fact present the line is left out instead of drawing an empty text.
            if (details.isNotEmpty()) Text(details, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        }
    }
}

/** A small labelled fact of the profile. */
@Composable
internal fun NearbyInfoChip(icon: ImageVector, text: String) {
    // The click does nothing; the chip only displays the fact.
    AssistChip(
        onClick = {},
        label = { Text(text, fontSize = 13.sp) },
        leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
    )
}

/** Game statistics of the profile: best score, favourite game, rounds and wins. */
@Composable
internal fun NearbyGameStatsSection(stats: GameProfileStats) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.SportsEsports, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text("Spiele", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
        Spacer(Modifier.height(8.dp))
        // A high score of zero or less is treated as none and hidden; the rounds line below
        // follows the same rule for gamesPlayed, while gamesWon is shown even when it is zero.
        if (stats.jodHighScore > 0) Text("Highscore: ${stats.jodHighScore}", fontSize = 14.sp)
        stats.mostPlayedGame?.let { Text("Lieblingsspiel: $it", fontSize = 14.sp) }
        if (stats.gamesPlayed > 0) {
            Text(
                "${stats.gamesPlayed} Runden gespielt, ${stats.gamesWon} gewonnen",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun QuestionsHeader() {
    Text(
        "Fragen & Antworten",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
    )
}

/**
 * Shown in place of the list when the profile has no answered question.
 */
@Composable
internal fun EmptyQuestionsText() {
    Text(
        "Noch keine beantworteten Fragen. Stell die erste!",
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
    )
}

/** The emoji reactions offered under an answered question. */
internal val NEARBY_QUESTION_REACTIONS = listOf("😂", "😍", "🔥", "😮")

/**
 * An answered question of the profile. Its image opens fullscreen; signing hands the shown
 * answer back as the profile's confirmed answer.
 */
@Composable
internal fun NearbyAnsweredQuestionCard(
    question: NearbyAnonQuestion,
    onImageClick: (String) -> Unit,
    onAnswerSign: (String) -> Unit,
    onLike: () -> Unit,
    onReact: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(question.question, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // A null answer renders as empty text, and the blank check further down then hides the
            // sign button.
            val answer = question.answer ?: ""
            Spacer(Modifier.height(4.dp))
            Text(answer, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Blank paths are skipped; a relative one is made absolute, and that absolute URL is
            // what onImageClick receives, so it is not in the profile's picture list and the
            // fullscreen dialog shows it alone.
            question.answerImageUrl?.takeIf { it.isNotBlank() }?.let { raw ->
                val url = if (raw.startsWith("http")) raw else "https://app.example$raw"
                Spacer(Modifier.height(6.dp))
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onImageClick(url) },
                    contentScale = ContentScale.Crop,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reaction counts in the map's iteration order, for example two laughing and one
                // fire reaction give "😂 2  🔥 1"; they are appended after the like count only when
                // there is at least one.
                val reactions = question.reactions.entries.joinToString("  ") { "${it.key} ${it.value}" }
                // Taking the remaining width, the whole count text is the like target, not just
                // the heart.
                Text(
                    "♥ ${question.likesCount}" + if (reactions.isNotEmpty()) "   $reactions" else "",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f).clickable(onClick = onLike),
                )
                // Tapping the own reaction again takes it back.
                NEARBY_QUESTION_REACTIONS.forEach { emoji ->
                    Text(
                        emoji,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (question.myReaction == emoji) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                            .clickable { onReact(emoji) }
                            .padding(4.dp),
                    )
                }
                // Signing is offered only for a non-blank answer and passes that exact text.
                if (answer.isNotBlank()) {
                    TextButton(onClick = { onAnswerSign(answer) }) { Text("Signieren", fontSize = 12.sp) }
                }
            }
        }
    }
}

@Composable
internal fun NearbyQuestionPlaceholder() {
    Text("Was möchtest du wissen? (max. 200 Zeichen)", color = Color.Gray, fontSize = 14.sp)
}

@Composable
internal fun NearbyCloseIcon() {
    // The dark round backdrop keeps the white cross visible on light pictures.
    Icon(
        Icons.Default.Close,
        contentDescription = "Bild entfernen",
        tint = Color.White,
        modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(2.dp),
    )
}

/** Suspends until the error snackbar is gone. */
internal suspend fun NearbyErrorSnackbar(snackbarHostState: SnackbarHostState, error: String) {
    // The error text is appended unchanged after the fixed prefix.
    snackbarHostState.showSnackbar("Frage konnte nicht gesendet werden: $error")
}

/** The send button's label: the given [SendButtonContent]. */
@Composable
internal fun RowScope.NearbySendButtonContent(isSendingQuestion: MutableState<Boolean>) = with(SendButtonContent(isSendingQuestion)) { invoke() }

/**
 * Fullscreen view of the profile's pictures, opened at [url]: swiping pages through them, pinching
 * zooms one; a tap anywhere closes it.
 */
@Composable
internal fun NearbyFullscreenImage(images: List<String>, url: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the black box cover the whole screen instead of the
    // dialog's default width; onDismissRequest also handles the back button.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // Opens on the tapped picture; if url were missing, indexOf gives -1 and the coercion
            // starts on the first page. Example: url at index 2 of four pictures opens page 2.
            val pagerState = rememberPagerState(initialPage = images.indexOf(url).coerceAtLeast(0)) { images.size }
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                ZoomablePagerPage(page, pagerState, images)
            }
        }
    }
}
