/*
 * Builds the nearby area: one composable collects every view-model flow and owns the dialog,
 * snackbar and hint flags, then hands them to a top bar and a five-page pager. On first
 * composition it loads the list with the stored filters, then the own dating profile, visitors,
 * incoming likes, matches and own questions. Pages report results by writing snackbarMessage,
 * which a keyed effect shows once and clears. The onboarding hint follows a flag in a private
 * preferences file, read once and written by dismissHint; while it is unset the profile icon
 * pulses.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.NearbyAnonQuestion
import com.pellavio.app.data.network.NearbyLikeIncoming
import com.pellavio.app.data.network.NearbyMatch
import com.pellavio.app.data.network.NearbyProfileResponse
import com.pellavio.app.data.network.NearbyProfileVisitor
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.MainViewModelAnswerNearbyQuestion
import com.pellavio.app.ui.UpdateNearbyFriendshipOnly
import com.pellavio.app.ui.UpdateNearbyGenderFilter
import com.pellavio.app.ui.loadIncomingLikes
import com.pellavio.app.ui.loadMyDatingProfile
import com.pellavio.app.ui.loadMyNearbyQuestions
import com.pellavio.app.ui.loadNearbyAnonQuestions
import com.pellavio.app.ui.loadNearbyMatches
import com.pellavio.app.ui.loadNearbyProfileVisitors
import com.pellavio.app.ui.loadNearbyUsers
import com.pellavio.app.ui.restoreNearbyProfileWithCoins
import com.pellavio.app.ui.updateDatingRadius
import com.pellavio.app.ui.updateNearbyAgeMax
import com.pellavio.app.ui.updateNearbyAgeMin
import kotlinx.coroutines.launch

/** Preferences file of the nearby onboarding hint. */
private const val NEARBY_ONBOARD_PREFS = "nearby_onboarding"

/** Set once the hint was dismissed; the same key as the hint's own close button writes. */
private const val NEARBY_ONBOARD_HINT_KEY = "nearby_onboarding_chat_hint_v1"

/**
 * Nearby area: anonymous profiles around the user, incoming likes, matches, profile visitors and
 * the anonymous questions on the own profile, as five pager pages under one top bar.
 *
 * The filters (radius, age, gender, friendship only) come from [userPrefs]; the settings dialog
 * stores them and reloads the list with the new values.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NearbyListScreen(
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    onNavigateToProfile: () -> Unit,
    onNavigateToNearbyDetail: (String) -> Unit,
    onNavigateToNearbyChat: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Five fixed pages, in this order: profiles, incoming likes, matches, visitors and questions
    // on the own profile.
    val pagerState = rememberPagerState(pageCount = { 5 })
    // Remembered so the preferences file is opened once for as long as the screen stays composed.
    val nearbyOnboardPrefs = remember {
        context.getSharedPreferences(NEARBY_ONBOARD_PREFS, Context.MODE_PRIVATE)
    }
    // The stored flag is read only when this state is created; afterwards dismissHint changes both
    // the file and this state.
    val showOnboardingHint = remember {
        mutableStateOf(!nearbyOnboardPrefs.getBoolean(NEARBY_ONBOARD_HINT_KEY, false))
    }

    val profiles = viewModel.nearbyProfiles.collectAsState()
    val hiddenProfiles = viewModel.hiddenNearbyProfiles.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val rawStatus = viewModel.statusMessage.collectAsState()
    // A null status from the view model becomes an empty string, so every page receives a non-null
    // String.
    val statusMessage = remember { derivedStateOf { rawStatus.value ?: "" } }
    val currentUser = viewModel.currentUser.collectAsState()
    val incomingLikes = viewModel.incomingLikes.collectAsState()
    val nearbyMatches = viewModel.nearbyMatches.collectAsState()
    val nearbyProfileVisitors = viewModel.nearbyProfileVisitors.collectAsState()
    val hasVisitorsSubscription = viewModel.hasVisitorsSubscription.collectAsState()
    val myNearbyQuestions = viewModel.myNearbyQuestions.collectAsState()
    val myDatingProfile = viewModel.myDatingProfile.collectAsState()
    // Questions without an answer yet are the "open" ones the badges count.
    val openQuestionsCount = remember {
        // Recomputed only when the question list changes. Example: four questions, one of them
        // answered, give a count of 3.
        derivedStateOf { myNearbyQuestions.value.count { it.answer == null } }
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // One slot for messages from every page and dialog; setting a new message while one is showing
    // restarts the effect below, which cancels the current snackbar and shows the new one.
    val snackbarMessage = remember { mutableStateOf<String?>(null) }
    val showHiddenDialog = remember { mutableStateOf(false) }
    val showSettingsDialog = remember { mutableStateOf(false) }

    // The profile icon pulses while the onboarding hint is shown, pointing at where the anonymous
    // profile is set up.
    val pulse = rememberInfiniteTransition(label = "nearby_profile_pulse")
    val pulseScale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "nearby_profile_scale",
    )
    // Once the hint is gone the scale is fixed at 1, so the transition keeps running but no longer
    // affects the icon.
    val profileIconScale = if (showOnboardingHint.value) pulseScale else 1f

    // Keyed on Unit: runs once when the screen enters composition and not again when filters
    // change; the settings dialog reloads the list by itself.
    LaunchedEffect(Unit) {
        reload(viewModel, userPrefs)
        viewModel.loadMyDatingProfile()
        viewModel.loadNearbyProfileVisitors()
        viewModel.loadIncomingLikes()
        viewModel.loadNearbyMatches()
        viewModel.loadMyNearbyQuestions()
    }

    // Every page reports through snackbarMessage; each message is shown once, then cleared.
    LaunchedEffect(snackbarMessage.value) {
        // Writing null below also changes the key and restarts this effect; the early return ends
        // that run without showing anything.
        val msg = snackbarMessage.value ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        // Clearing after the snackbar ends lets the same text be shown again later, since
        // assigning an equal value would not change the key.
        snackbarMessage.value = null
    }

    // The content composable returns a function that is applied to the scaffold's padding; State
    // objects rather than their values are passed, so each page reads them at its own
    // recomposition.
    Scaffold(
        topBar = {
            NearbyListTopBar(
                hasNearbyProfile = myDatingProfile.value != null,
                scope = scope,
                pagerState = pagerState,
                nearbyOnboardPrefs = nearbyOnboardPrefs,
                onNavigateToProfile = onNavigateToProfile,
                viewModel = viewModel,
                userPrefs = userPrefs,
                openQuestionsCount = openQuestionsCount,
                showOnboardingHint = showOnboardingHint,
                profileIconScale = profileIconScale,
                hiddenProfiles = hiddenProfiles,
                showHiddenDialog = showHiddenDialog,
                showSettingsDialog = showSettingsDialog,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        NearbyListScreenContent(
            pagerState = pagerState,
            showOnboardingHint = showOnboardingHint,
            nearbyOnboardPrefs = nearbyOnboardPrefs,
            scope = scope,
            incomingLikes = incomingLikes,
            openQuestionsCount = openQuestionsCount,
            viewModel = viewModel,
            fontSizeMultiplier = userPrefs.value.fontSize,
            onNavigateToNearbyDetail = onNavigateToNearbyDetail,
            onNavigateToNearbyChat = onNavigateToNearbyChat,
            profiles = profiles,
            isLoading = isLoading,
            statusMessage = statusMessage,
            currentUser = currentUser,
            snackbarMessage = snackbarMessage,
            nearbyMatches = nearbyMatches,
            nearbyProfileVisitors = nearbyProfileVisitors,
            hasVisitorsSubscription = hasVisitorsSubscription,
            myNearbyQuestions = myNearbyQuestions,
        )(padding)
    }

    // Without a loaded user the balance passed to the dialog is 0.
    if (showHiddenDialog.value) {
        // Both outcomes are reported through snackbarMessage; the success text names a fixed
        // charge of 5 Styx and does not read the new balance.
        NearbyHiddenProfilesDialog(
            hiddenProfiles = hiddenProfiles.value,
            currentStyxCoins = currentUser.value?.styx ?: 0,
            onRestore = { userId ->
                viewModel.restoreNearbyProfileWithCoins(
                    targetUserId = userId,
                    onSuccess = { snackbarMessage.value = "Profil wiederhergestellt. 5 Styx abgezogen." },
                    onError = { err -> snackbarMessage.value = err },
                )
            },
            onDismiss = { showHiddenDialog.value = false },
        )
    }

    // The dialog leaves composition when closed, so each opening starts its fields again from the
    // current preferences.
    if (showSettingsDialog.value) {
        NearbySettingsDialog(
            viewModel = viewModel,
            prefs = userPrefs.value,
            onDismiss = { showSettingsDialog.value = false },
        )
    }
}

/** Loads the nearby profiles with the filters stored in the preferences. */
internal fun reload(viewModel: MainViewModel, userPrefs: State<UserPreferences>) {
    // Reads the preferences at call time; the radius is converted to Double for the request, the
    // other filters are passed as stored, for example ages 18 and 40 load profiles with exactly
    // those bounds.
    val p = userPrefs.value
    viewModel.loadNearbyUsers(
        p.datingRadius.toDouble(),
        p.nearbyGenderFilter,
        p.nearbyAgeMin,
        p.nearbyAgeMax,
        p.nearbyFriendshipOnly,
    )
}

/** Hides the onboarding hint for good: the flag is stored before the hint collapses. */
internal fun dismissHint(nearbyOnboardPrefs: SharedPreferences, showOnboardingHint: MutableState<Boolean>) {
    // apply() writes to disk in the background but updates the in-memory preferences at once, so a
    // later read of the key in this process already sees true.
    nearbyOnboardPrefs.edit().putBoolean(NEARBY_ONBOARD_HINT_KEY, true).apply()
    showOnboardingHint.value = false
}

/** Title and icons of the nearby top bar, built once so recomposition reuses the same lambdas. */
internal object NearbyListScreenSingletons {
    val titleContent: @Composable () -> Unit = {
        Text(stringResource(R.string.nearby_list_tab_list))
    }

    @Composable
    fun OpenQuestionsIcon(openQuestionsCount: State<Int>) {
        OpenQuestionsBadgedBox(openQuestionsCount)
    }

    /** The own nearby profile; tinted and scaled by the caller's pulse while the hint is shown. */
    @Composable
    fun ProfileIcon(profileIconScale: Float, showOnboardingHint: MutableState<Boolean>) {
        // Tinted with the primary colour only while the hint shows; afterwards the surrounding
        // content colour is used.
        Icon(
            Icons.Default.AccountCircle,
            contentDescription = "Mein Nearby-Profil",
            modifier = Modifier.scale(profileIconScale),
            tint = if (showOnboardingHint.value) MaterialTheme.colorScheme.primary else LocalContentColor.current,
        )
    }

    @Composable
    fun HiddenProfilesIcon(hiddenProfiles: State<List<NearbyProfileResponse>>) {
        NearbyHiddenProfilesBadgedBox(hiddenProfiles)
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren")
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, contentDescription = "Filter")
    }

    val dismissHintIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Hinweis schließen",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

// ── Page 0: profiles ──────────────────────────────────────────────────────────

/**
 * Profiles around the user as cards. The own profile is left out. Without age verification the
 * user is not discoverable and a like asks for verification instead of being sent.
 */
@Composable
internal fun NearbyProfileListTab(
    profiles: List<NearbyProfileResponse>,
    isLoading: Boolean,
    statusMessage: String,
    viewModel: MainViewModel,
    fontSizeMultiplier: Float,
    isDiscoverable: Boolean,
    myUserId: String,
    onVerifyAge: () -> Unit,
    onProfileClick: (String) -> Unit,
) {
    // Own profile removed by userId match; the first-card hint and the empty check below work on
    // this filtered list, not on profiles.
    val visible = profiles.filter { it.userId != myUserId }
    // The button hint is shown on the first card only, until it is closed once.
    val infoHintDismissed = rememberSaveable { mutableStateOf(false) }
    // When nothing is left after filtering, a spinner shows while loading, otherwise the status
    // text or a default sentence; the function returns before the list, so the verification banner
    // is not shown in this case.
    if (visible.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                Text(
                    statusMessage.ifBlank { "Gerade ist niemand in deiner Nähe." },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        // The banner is the first item and has no key; profile items are keyed by userId so scroll
        // position and per-card state follow a profile when the list changes.
        if (!isDiscoverable) {
            item { NearbyAgeVerificationBanner(onVerifyAge) }
        }
        // Lazy list keys must be unique, so each userId may appear only once in the list.
        items(visible.size, key = { visible[it].userId }) { index ->
            val profile = visible[index]
            // index 0 of the filtered list gets the hint, so it sits on the first card actually
            // shown; one dismissal state is shared by all cards, so closing it once hides it
            // everywhere.
            NearbyProfileCard(
                profile = profile,
                viewModel = viewModel,
                fontSizeMultiplier = fontSizeMultiplier,
                showInfoHint = index == 0,
                infoHintDismissed = infoHintDismissed,
                isAgeVerified = isDiscoverable,
                onVerifyAge = onVerifyAge,
                onProfileClick = onProfileClick,
            )
        }
    }
}

@Composable
private fun NearbyAgeVerificationBanner(onVerifyAge: () -> Unit) {
    // The whole card is clickable and leads to verification.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        onClick = onVerifyAge,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
            Spacer(Modifier.width(8.dp))
            Text(
                "Andere sehen dich erst, wenn dein Alter verifiziert ist. Likes sind bis dahin gesperrt.",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * One profile card. Questions to the profile are loaded when the question section is opened;
 * the draft question and the sending flag live here, so they survive collapsing the section.
 */
@Composable
internal fun NearbyProfileCard(
    profile: NearbyProfileResponse,
    viewModel: MainViewModel,
    fontSizeMultiplier: Float,
    showInfoHint: Boolean,
    infoHintDismissed: MutableState<Boolean>,
    isAgeVerified: Boolean,
    onVerifyAge: () -> Unit,
    onProfileClick: (String) -> Unit,
) {
    // Per-card state is keyed by userId. expanded and questionText survive configuration changes;
    // isSendingQuestion is only remembered and comes back as false after recreation.
    val expanded = rememberSaveable(profile.userId) { mutableStateOf(false) }
    val questionText = rememberSaveable(profile.userId) { mutableStateOf("") }
    val isSendingQuestion = remember(profile.userId) { mutableStateOf(false) }
    val questionFieldBringIntoView = remember { BringIntoViewRequester() }
    val cardScope = rememberCoroutineScope()
    // Each card observes the whole question map, so a load for any profile recomposes every
    // visible card, each reading only its own entry.
    val anonQuestions by viewModel.nearbyAnonQuestions.collectAsState()
    val profileQuestions = anonQuestions[profile.userId].orEmpty()

    // Loads when the section is opened and again on every reopening; collapsing runs the effect
    // without loading and leaves the loaded questions in the map.
    LaunchedEffect(profile.userId, expanded.value) {
        if (expanded.value) viewModel.loadNearbyAnonQuestions(profile.userId)
    }

    val onDismiss = remember(viewModel, profile) { NearbyProfileDismissAction(viewModel, profile) }
    // Rebuilt only when one of its keys changes, so a change of isAgeVerified yields a like action
    // built with the new flag instead of a stale one.
    val onLike = remember(isAgeVerified, viewModel, profile, onVerifyAge) {
        NearbyProfileSendLikeAction(isAgeVerified, viewModel, profile, onVerifyAge)
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
    ) {
        // The call returns a function over the card's column scope, applied with this; the first
        // argument opens the detail for this userId.
        NearbyProfileCardColumnContent(
            { onProfileClick(profile.userId) },
            fontSizeMultiplier,
            profile,
            showInfoHint,
            infoHintDismissed,
            onDismiss,
            onLike,
            expanded,
            profileQuestions,
            questionFieldBringIntoView,
            cardScope,
            viewModel,
            questionText,
            isSendingQuestion,
        )(this)
    }
}

/**
 * Name, age, distance and the dismiss and like buttons over the bottom of the profile image.
 * The first card also explains the two buttons until the hint is closed.
 */
@Composable
internal fun NearbyProfileInfoContent(
    cardContent: BoxScope,
    profile: NearbyProfileResponse,
    showInfoHint: Boolean,
    infoHintDismissed: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onLike: () -> Unit,
) = with(cardContent) {
    // align needs the BoxScope received as cardContent; with it the column sits at the bottom of
    // the card picture, 48 dp above its lower edge.
    Column(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 48.dp),
    ) {
        // Shown only on the card given showInfoHint and only until the shared flag is set; that
        // flag lives in saveable UI state, not in the preferences file used for the onboarding
        // hint.
        if (showInfoHint && !infoHintDismissed.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "✕ blendet das Profil aus, ♥ zeigt Interesse. Mögt ihr euch beide, könnt ihr chatten.",
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { infoHintDismissed.value = true }) {
                    Icon(Icons.Default.Close, contentDescription = "Hinweis schließen", tint = Color.White)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${profile.username}, ${profile.age}",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Same rules as the detail header: for example distanceKm 0.96 with no height
                // gives "1.0 km entfernt".
                val details = listOfNotNull(
                    profile.distanceKm?.let { "%.1f km entfernt".format(it) },
                    profile.height?.takeIf { it > 0 }?.let { "$it cm" },
                ).joinToString(" · ")
                if (details.isNotEmpty()) {
                    Text(details, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                }
                // Blank descriptions are hidden; longer ones are cut to two lines with an
                // ellipsis.
                profile.description?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(52.dp).background(Color.White.copy(alpha = 0.2f), CircleShape),
            ) {
                Icon(Icons.Default.Close, contentDescription = "Ausblenden", tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            IconButton(
                onClick = onLike,
                modifier = Modifier.size(52.dp).background(Color(0xFFE91E63), CircleShape),
            ) {
                Icon(Icons.Default.Favorite, contentDescription = stringResource(R.string.contact_add_nearby_like), tint = Color.White)
            }
        }
    }
}

@Composable
internal fun ExpandToggleIcon(expanded: MutableState<Boolean>) {
    Icon(
        if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        contentDescription = if (expanded.value) "Fragen ausblenden" else "Fragen anzeigen",
        tint = Color.White,
    )
}

/** An answered question on someone's profile, with its likes. */
@Composable
internal fun NearbyProfileQAItem(question: NearbyAnonQuestion, onLike: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(12.dp),
    ) {
        Text(question.question, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // A null answer leaves out the answer text and its spacer.
        question.answer?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        question.answerImageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            Spacer(Modifier.height(6.dp))
            // Relative paths get the same fixed host prefix as the other pictures in this file.
            AsyncImage(
                model = if (url.startsWith("http")) url else "https://app.example$url",
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The filled heart follows likesCount > 0, not whether the current user liked the
            // question.
            IconButton(onClick = onLike) {
                Icon(
                    if (question.likesCount > 0) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = "Gefällt mir",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text("${question.likesCount}", fontSize = 13.sp)
            // One entry per reaction, in the map's iteration order, each preceded by an 8 dp gap.
            question.reactions.forEach { (emoji, count) ->
                Spacer(Modifier.width(8.dp))
                Text("$emoji $count", fontSize = 13.sp)
            }
        }
    }
}

// ── Page 1: incoming likes ────────────────────────────────────────────────────

@Composable
internal fun NearbyMatchesTab(
    likes: List<NearbyLikeIncoming>,
    onAccept: (String) -> Unit,
    onReject: (String) -> Unit,
) {
    // Returns early with the empty text, so the list is only composed when there is at least one
    // like.
    if (likes.isEmpty()) {
        NearbyEmptyPageText("Noch keine Likes. Sobald dich jemand mag, erscheint er hier.")
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys come from each like's id and the content type from a shared default key, both built
        // by helper classes over the list; the row itself comes from a function applied to the
        // item scope and index.
        items(
            likes.size,
            key = NearbyMatchesItemKey({ it.id }, likes),
            contentType = NearbyMatchesItemContentType(NearbyMatchesDefaultKey, likes),
        ) { index ->
            NearbyMatchesItemContent(likes, onAccept, onReject)(this, index)
        }
    }
}

/** An incoming like: accepting makes a match, rejecting removes it. */
@Composable
internal fun NearbyLikeCard(incoming: NearbyLikeIncoming, onAccept: () -> Unit, onReject: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The size is an Int in dp; NearbyAvatar converts it.
            NearbyAvatar(incoming.fromImageUrl, 48)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A null username shows as a generic placeholder.
                Text(
                    incoming.fromUsername ?: "Jemand",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("mag dich", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Reject comes before accept, so accept sits at the far end of the row.
            IconButton(onClick = onReject) {
                Icon(Icons.Default.Close, contentDescription = "Ablehnen", tint = MaterialTheme.colorScheme.error)
            }
            IconButton(onClick = onAccept) {
                Icon(Icons.Default.Check, contentDescription = "Annehmen", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

// ── Page 2: matches ───────────────────────────────────────────────────────────

@Composable
internal fun NearbyMessagesTab(
    matches: List<NearbyMatch>,
    onMatchClick: (String) -> Unit,
    onProfileClick: (String) -> Unit,
) {
    if (matches.isEmpty()) {
        NearbyEmptyPageText("Noch keine Matches.")
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp)) {
        // Each callback builds an action object for the tapped match and invokes it immediately.
        items(matches.size, key = NearbyMessageKey({ it.id }, matches)) { index ->
            NearbyMessageItemContent(
                matches,
                { match -> NearbyMessagesOpenChatAction(onMatchClick, match)() },
                { match -> NearbyMessagesOpenProfileAction(onProfileClick, match)() },
            )(this, index)
        }
    }
}

/** A match row: the avatar opens the partner's profile, the rest of the row the chat. */
@Composable
internal fun NearbyMatchListItem(match: NearbyMatch, onClick: () -> Unit, onProfileClick: () -> Unit) {
    // Padding comes after clickable, so the padded area belongs to the tap target as well.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar has its own clickable, which takes taps on the picture; only taps elsewhere
        // in the row open the chat.
        Box(Modifier.clip(CircleShape).clickable(onClick = onProfileClick)) {
            NearbyAvatar(match.partnerImageUrl, 48)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                match.partnerUsername ?: "Match",
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Chosen by case: the last message if there is one, else a note for a connection made
            // by username, else a prompt to write first.
            Text(
                match.lastMsg ?: if (match.viaUsername) "Per Benutzername verbunden" else "Schreib die erste Nachricht",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // Indented 76 dp, which is 16 padding plus the 48 dp avatar plus the 12 dp spacer, so the line
    // starts under the text.
    HorizontalDivider(Modifier.padding(start = 76.dp))
}

// ── Page 3: visitors ──────────────────────────────────────────────────────────

/** Visitors of the own profile; names and pictures need the 300 Styx unlock. */
@Composable
internal fun NearbyVisitorsTab(
    visitors: List<NearbyProfileVisitor>,
    hasSubscription: Boolean,
    userStyx: Int,
    onPurchase: () -> Unit,
    onProfileClick: (String) -> Unit,
) {
    // Only remembered, not saved, so the dialog closes after a configuration change.
    val showPayDialog = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // The unlock card shows whenever there is no subscription, also when there are no visitors
        // yet.
        if (!hasSubscription) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Wer hat dein Profil angesehen?", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Schalte die Namen deiner Besucher für 300 Styx frei.", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { showPayDialog.value = true }) { Text("Freischalten") }
                }
            }
        }
        if (visitors.isEmpty()) {
            NearbyEmptyPageText("Noch keine Besucher.")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Items have no key, so row state follows the position, not the visitor, if the
                // list changes.
                items(visitors.size) { index ->
                    NearbyVisitorItemContent(visitors, hasSubscription, onProfileClick, showPayDialog)(this, index)
                }
            }
        }
    }
    // The confirm button is disabled below 300 Styx and the text says why; exactly 300 is enough.
    // onPurchase runs after the dialog flag is cleared.
    if (showPayDialog.value) {
        AlertDialog(
            onDismissRequest = { showPayDialog.value = false },
            title = { Text("Besucher freischalten") },
            text = {
                Text(
                    "Für 300 Styx siehst du, wer dein Profil besucht hat.\nDein Guthaben: $userStyx Styx" +
                        if (userStyx < 300) "\nDein Guthaben reicht nicht aus." else "",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPayDialog.value = false
                        onPurchase()
                    },
                    enabled = userStyx >= 300,
                ) { Text("300 Styx zahlen") }
            },
            dismissButton = {
                TextButton(onClick = { showPayDialog.value = false }) { Text(stringResource(R.string.general_cancel)) }
            },
        )
    }
}

/** With the subscription a visitor opens their profile; without it the unlock dialog opens. */
internal fun nearbyVisitorClickAction(
    hasSubscription: Boolean,
    onOpenProfile: (String) -> Unit,
    visitor: NearbyProfileVisitor,
    showPayDialog: MutableState<Boolean>,
): () -> Unit = {
    if (hasSubscription) onOpenProfile(visitor.userId) else showPayDialog.value = true
}

@Composable
internal fun NearbyVisitorCard(visitor: NearbyProfileVisitor, hasSubscription: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a subscription neither picture nor name is composed; a lock and a generic
        // sentence stand in for them.
        if (hasSubscription) {
            NearbyAvatar(visitor.imageUrl, 44)
        } else {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                if (hasSubscription) {
                    // A missing name shows a placeholder and a missing age is dropped; for example
                    // no name and age 31 give "Unbekannt, 31".
                    listOfNotNull(visitor.username ?: "Unbekannt", visitor.age?.toString()).joinToString(", ")
                } else {
                    "Jemand hat dein Profil besucht"
                },
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            visitor.visitedAt?.let {
                // The server's UTC time is shown in the device's time zone.
                val local = runCatching { java.time.OffsetDateTime.parse(it).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime().toString() }.getOrDefault(it)
                // If parsing fails the raw server string is used; either way the first 16
                // characters are kept and the T replaced by a space, which for a parsed time is
                // exactly date, hours and minutes, since toString drops zero seconds.
                Text(local.take(16).replace('T', ' '), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// ── Page 4: questions on the own profile ──────────────────────────────────────

@Composable
internal fun NearbyQuestionsTab(
    questions: List<NearbyAnonQuestion>,
    viewModel: MainViewModel,
    onSnackbar: (String) -> Unit,
) {
    // Returns early, so sorting and the list only run with at least one question.
    if (questions.isEmpty()) {
        NearbyEmptyPageText("Noch keine anonymen Fragen an dein Profil.")
        return
    }
    // Open questions first, newest first within each group.
    val sorted = questions.sortedWith(compareBy<NearbyAnonQuestion> { it.answer != null }.thenByDescending { it.createdAt ?: "" })
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keyed by question id, so a card's draft, picked image and sending flag stay with its
        // question when answering moves it into the answered group.
        items(sorted, key = { it.id }) { question ->
            NearbyOwnQuestionCard(question, viewModel, onSnackbar)
        }
    }
}

/** A question to the own profile: open ones get an answer field with an optional image. */
@Composable
private fun NearbyOwnQuestionCard(
    question: NearbyAnonQuestion,
    viewModel: MainViewModel,
    onSnackbar: (String) -> Unit,
) {
    // Coroutines launched in this scope are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // The draft is saveable per question id; the picked image Uri and the sending flag are only
    // remembered.
    val answerText = rememberSaveable(question.id) { mutableStateOf("") }
    val imageUri = remember(question.id) { mutableStateOf<Uri?>(null) }
    val isSending = remember(question.id) { mutableStateOf(false) }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) imageUri.value = uri
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(question.question, fontWeight = FontWeight.SemiBold)
            // Any non-null answer, even an empty one, counts as answered and is shown read-only
            // without an input field.
            if (question.answer != null) {
                NearbyProfileQAAnswer(question)
            } else {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = answerText.value,
                    onValueChange = { answerText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Deine Antwort…") },
                    trailingIcon = {
                        IconButton(onClick = { imagePicker.launch("image/*") }) { QuestionImageIcon(imageUri)() }
                    },
                    maxLines = 4,
                )
                // The preview and its remove button appear only after an image was picked;
                // removing sets the Uri back to null, and the picker can replace it any time.
                imageUri.value?.let { uri ->
                    Spacer(Modifier.height(6.dp))
                    Box {
                        AsyncImage(
                            model = uri,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        IconButton(onClick = { imageUri.value = null }, modifier = Modifier.align(Alignment.TopEnd)) {
                            Icon(Icons.Default.Close, contentDescription = "Bild entfernen", tint = Color.White)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // isSending is set before launching, and enabled turns false at once, so a second
                // tap cannot send the answer twice; both callbacks reset it.
                Button(
                    onClick = {
                        isSending.value = true
                        scope.launch {
                            // The answer is trimmed before sending; enabled already demands a
                            // non-blank text, so an answer of only spaces never gets here. The
                            // image is optional and passed as a Uri, null when none was picked.
                            MainViewModelAnswerNearbyQuestion(
                                viewModel,
                                question.id,
                                answerText.value.trim(),
                                imageUri.value,
                                onSuccess = {
                                    isSending.value = false
                                    onSnackbar("Antwort veröffentlicht")
                                },
                                onError = { err ->
                                    isSending.value = false
                                    onSnackbar(err)
                                },
                            ).run()
                        }
                    },
                    enabled = answerText.value.isNotBlank() && !isSending.value,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    if (isSending.value) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Antworten")
                    }
                }
            }
        }
    }
}

@Composable
private fun NearbyProfileQAAnswer(question: NearbyAnonQuestion) {
    Spacer(Modifier.height(4.dp))
    // The card calls this only when the answer is non-null, so the empty fallback is not reached
    // from there.
    Text(question.answer ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
    question.answerImageUrl?.takeIf { it.isNotBlank() }?.let { url ->
        Spacer(Modifier.height(6.dp))
        AsyncImage(
            model = if (url.startsWith("http")) url else "https://app.example$url",
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
    }
    // Same like and reaction line as on the answered-question cards of the detail screen.
    val reactions = question.reactions.entries.joinToString("  ") { "${it.key} ${it.value}" }
    Text(
        "♥ ${question.likesCount}" + if (reactions.isNotEmpty()) "   $reactions" else "",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )
}

// ── Dialogs ───────────────────────────────────────────────────────────────────

/**
 * Hidden profiles with their restore buttons. Restoring costs 5 Styx: with enough coins the
 * profile is asked about first, with too few the request goes out at once and the server's
 * refusal is shown.
 */
@Composable
private fun NearbyHiddenProfilesDialog(
    hiddenProfiles: List<NearbyProfileResponse>,
    currentStyxCoins: Int,
    onRestore: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The profile awaiting confirmation; a non-null value composes the second dialog below, above
    // the list.
    val pendingRestoreUserId = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ausgeblendete Profile") },
        text = {
            Column {
                Text(
                    "Wiederherstellen kostet 5 Styx. Dein Guthaben: $currentStyxCoins Styx",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn(
                    modifier = Modifier.heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keyed by userId; each row comes from a helper applied to the item scope and
                    // index and receives the pending state to set.
                    items(hiddenProfiles.size, key = { hiddenProfiles[it].userId }) { index ->
                        NearbyProfileItem(hiddenProfiles, currentStyxCoins, onRestore, pendingRestoreUserId)(this, index)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
    // The name is looked up again in the current list; if the profile is no longer in it, the name
    // is empty while the confirmation still offers restoring that id.
    pendingRestoreUserId.value?.let { userId ->
        val name = hiddenProfiles.firstOrNull { it.userId == userId }?.username ?: ""
        AlertDialog(
            onDismissRequest = { pendingRestoreUserId.value = null },
            title = { Text("Profil wiederherstellen?") },
            text = { Text("$name wird für 5 Styx wieder in deiner Liste angezeigt.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestoreUserId.value = null
                    onRestore(userId)
                }) { Text("5 Styx zahlen") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRestoreUserId.value = null }) { Text(stringResource(R.string.general_cancel)) }
            },
        )
    }
}

/** Search filters: radius, age range, gender and friendship only. Applying stores and reloads. */
@Composable
private fun NearbySettingsDialog(
    viewModel: MainViewModel,
    prefs: UserPreferences,
    onDismiss: () -> Unit,
) {
    // Local copies start from the preferences and are written back only by the apply button;
    // cancel and dismiss drop them.
    val radius = remember { mutableStateOf(prefs.datingRadius) }
    // The slider works on floats; the bounds go back through toInt, which truncates, so 24.7 to
    // 40.2 is stored and requested as 24 to 40.
    val ageRange = remember { mutableStateOf(prefs.nearbyAgeMin.toFloat()..prefs.nearbyAgeMax.toFloat()) }
    val gender = remember { mutableStateOf(prefs.nearbyGenderFilter) }
    val friendshipOnly = remember { mutableStateOf(prefs.nearbyFriendshipOnly) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Suchfilter") },
        text = {
            Column {
                // The returned section object is invoked at once to draw the radius control;
                // changes reach radius through the lambda.
                DatingRadiusSection(radius.value) { radius.value = it }.run { invoke() }
                Text(
                    "Alter: ${ageRange.value.start.toInt()} – ${ageRange.value.endInclusive.toInt()}",
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // Selectable ages run from 18 to 99.
                RangeSlider(
                    value = ageRange.value,
                    onValueChange = { ageRange.value = it },
                    valueRange = 18f..99f,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Text("Ich suche", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The codes ALL, M, F and D are what gets stored and sent; the labels are only
                    // shown. A stored value outside these four leaves every chip unselected until
                    // one is picked.
                    listOf("ALL" to "Alle", "M" to "Männer", "F" to "Frauen", "D" to "Divers").forEach { (code, label) ->
                        FilterChip(
                            selected = gender.value == code,
                            onClick = { gender.value = code },
                            label = { Text(label, fontSize = 12.sp) },
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Nur Freundschaft", modifier = Modifier.weight(1f))
                    Switch(checked = friendshipOnly.value, onCheckedChange = { friendshipOnly.value = it })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val ageMin = ageRange.value.start.toInt()
                val ageMax = ageRange.value.endInclusive.toInt()
                viewModel.updateDatingRadius(radius.value)
                viewModel.updateNearbyAgeMin(ageMin)
                viewModel.updateNearbyAgeMax(ageMax)
                viewModel.viewModelScope.launch {
                    // Gender and friendship are written in a view-model coroutine, one after the
                    // other, so closing the dialog right after does not cancel them.
                    UpdateNearbyGenderFilter(viewModel, gender.value)()
                    UpdateNearbyFriendshipOnly(viewModel, friendshipOnly.value)()
                }
                // The list is reloaded with the chosen values right away, not with the stored
                // preferences, which arrive a moment later.
                viewModel.loadNearbyUsers(radius.value.toDouble(), gender.value, ageMin, ageMax, friendshipOnly.value)
                onDismiss()
            }) { Text("Übernehmen") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) }
        },
    )
}

// ── Small helpers ─────────────────────────────────────────────────────────────

@Composable
private fun NearbyEmptyPageText(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** Round picture of a nearby user, or a person icon when there is none. */
@Composable
internal fun NearbyAvatar(imageUrl: String?, sizeDp: Int) {
    // sizeDp is an Int in dp; the circular clip and background frame both the picture and the
    // icon.
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Null and blank both count as no picture; otherwise a relative path gets the same fixed
        // host prefix used elsewhere in this file.
        if (imageUrl.isNullOrBlank()) {
            Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            AsyncImage(
                model = if (imageUrl.startsWith("http")) imageUrl else "https://app.example$imageUrl",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
