/*
 * Builds a user profile screen. The entry composable collects the contact list and the chat's
 * messages from the view model, and loads the server profile once for each userId. It merges both
 * sources into the values shown, preferring the server profile and falling back to the stored
 * contact. Those values and two remembered states pass through UserProfileViewContent into
 * UserProfileContent, whose returned function is called with the scaffold padding. The internal
 * pieces below draw the cards, a shared-media grid cell and two fullscreen viewers, and each
 * viewer closes by resetting the MutableState it was given.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.network.UserResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.theme.topBarTitleColor

/**
 * Screen entry point. Without onUserClick, null is passed down to the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileView(
    userId: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onUserClick: ((String) -> Unit)? = null
) {
    // The initial empty list means contact is null until the first emission. find takes the first
    // entry with a matching userId, or null if there is none.
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    val contact = contacts.find { it.userId == userId }
    // Remembered, so the loaded profile survives recomposition. It stays null until the load below
    // finishes.
    val userProfile = remember { mutableStateOf<UserResponse?>(null) }
    // Both viewer states are created here and handed down as MutableState, so child composables
    // can open or close the viewers by writing to them.
    val showImageViewer = remember { mutableStateOf(false) }
    val selectedImageUrl = remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    
    // Get chat messages for shared media
    val messages by viewModel.getMessagesForChat(userId).collectAsState(initial = emptyList())
    // Recomputed only when the messages list changes. Only entries whose mediaType is exactly
    // "image" or "video" are kept, with the newest timestamp first.
    val sharedMedia = remember(messages) {
        messages.filter { it.mediaType == "image" || it.mediaType == "video" }
            .sortedByDescending { it.timestamp }
    }
    
    // Load user profile
    LaunchedEffect(userId) {
        // Keyed on userId, so the load runs again when the id changes, and the coroutine for the
        // previous id is cancelled.
        val profile = viewModel.getUserProfile(userId)
        // A null result leaves every value below on its contact fallback.
        userProfile.value = profile
    }
    
    // Elvis falls back only on null. A profile with any non-null image URL wins over the contact's
    // URL.
    val profileImageUrl = userProfile.value?.profileImageUrl ?: contact?.profileImageUrl
    // Example: with no server name, a contact whose username is null and whose fakeNumber is set
    // shows that number. With no contact either, the localized unknown label is shown.
    val displayName = userProfile.value?.name ?: contact?.username ?: contact?.fakeNumber ?: stringResource(R.string.profile_unknown)
    val userAbout = userProfile.value?.info
    val userLinks = userProfile.value?.links
    // Read only from the contact. It is false when no contact matches userId.
    val isAnonymous = contact?.isAnonymous ?: false
    // Never null: it falls back to the contact's number and then to an empty string.
    val fakeNumber = userProfile.value?.fakeNumber ?: (contact?.fakeNumber ?: "")
    // Without a server value this mirrors fakeNumber, so the two fields can show the same text.
    val letheId = userProfile.value?.letheId ?: fakeNumber

    // The top bar uses the surface color. All profile content goes in the body slot, which
    // receives the scaffold's padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { UserProfileViewTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // IconButton itself calls onBack. The icon only supplies the visual and
                        // its accessibility label.
                        UserProfileViewBackIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        UserProfileViewContent(
            padding = padding,
            profileImageUrl = profileImageUrl,
            displayName = displayName,
            onUserClick = onUserClick,
            userId = userId,
            userAbout = userAbout,
            isAnonymous = isAnonymous,
            fakeNumber = fakeNumber,
            userLinks = userLinks,
            uriHandler = uriHandler,
            sharedMedia = sharedMedia,
            showImageViewer = showImageViewer,
            letheId = letheId,
            selectedImageUrl = selectedImageUrl
        )
    }
}

@Composable
private fun UserProfileViewTitle() {
    // The color comes from the app theme helper, so the title follows the theme rather than the
    // Material default.
    Text("Profil", fontWeight = FontWeight.SemiBold, color = topBarTitleColor())
}

@Composable
private fun UserProfileViewBackIcon() {
    // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
}

/** The profile body below the top bar: [UserProfileContent] with the screen's values. */
@Composable
private fun UserProfileViewContent(
    padding: PaddingValues,
    profileImageUrl: String?,
    displayName: String,
    onUserClick: ((String) -> Unit)?,
    userId: String,
    userAbout: String?,
    isAnonymous: Boolean,
    fakeNumber: String,
    userLinks: String?,
    uriHandler: UriHandler,
    sharedMedia: List<MessageEntity>,
    showImageViewer: MutableState<Boolean>,
    letheId: String,
    selectedImageUrl: MutableState<String?>
) {
    // Arguments are passed by position, so their order must match UserProfileContent's parameter
    // order. Reordering them here, especially the two String? and two MutableState parameters,
    // would compile and silently swap values.
    UserProfileContent(
        profileImageUrl, displayName, onUserClick, userId, userAbout, isAnonymous, fakeNumber,
        userLinks, uriHandler, sharedMedia, showImageViewer, letheId, selectedImageUrl
    )(padding)
}

/** Label of the button that opens the user's Sparks profile. */
@Composable
internal fun UserProfileButtonLabel() {
    // The decorative icon has a null description, so accessibility services read only the text
    // beside it.
    Icon(Icons.Default.PlayCircle, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Sparks ansehen")
}

/** The user's "about" text inside its card. */
@Composable
internal fun UserProfileInfoContent(info: String) {
    // The small primary-colored label sits above the body text, with 4 dp between them.
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Info", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(4.dp))
        Text(info, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** The user's links inside their card; the card itself opens them. */
@Composable
internal fun UserProfileLinksContent(links: String) {
    // The icon and text are centered vertically against each other, so the icon stays level with
    // one to three lines of text.
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Link, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // The whole links string is one Text limited to three lines. Anything longer ends with an
        // ellipsis rather than growing the card.
        Text(
            links,
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Cell content of the shared-media grid: cell i shows mediaMessages[i] as a square thumbnail with
 * a play mark on videos. A tap opens the media through [fullscreenMediaUrl]; media without a URL
 * cannot be opened.
 */
internal fun userProfileMediaItemContent(
    mediaMessages: List<MessageEntity>,
    fullscreenMediaUrl: MutableState<String?>
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val media = mediaMessages[index]
    val url = media.mediaUrl
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (url != null) Modifier.clickable { fullscreenMediaUrl.value = url } else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // Without a URL the cell shows only the surfaceVariant background, with no image and no
        // click handler.
        if (url != null) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Box stacks later children on top, so the play mark is drawn over the cropped thumbnail,
        // centered by the Box alignment.
        if (media.mediaType == "video") {
            Icon(Icons.Default.PlayCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(32.dp))
        }
    }
}

/** The profile picture over the whole screen; a tap closes it. */
@Composable
internal fun UserProfileFullscreenAvatar(showFullscreenAvatar: MutableState<Boolean>, avatarUrl: String) {
    // Black fills the whole screen behind the image. A tap anywhere sets the flag to false, which
    // the caller reads to remove this viewer.
    Box(
        Modifier.fillMaxSize().background(Color.Black).clickable { showFullscreenAvatar.value = false },
        contentAlignment = Alignment.Center
    ) {
        // Fit keeps the whole picture visible, leaving black bars where its aspect ratio differs
        // from the screen's.
        AsyncImage(
            model = avatarUrl,
            contentDescription = stringResource(R.string.profile_picture_cd),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/** One shared picture or video frame over the whole screen; a tap closes it. */
@Composable
internal fun UserProfileFullscreenMedia(fullscreenMediaUrl: MutableState<String?>, mediaUrl: String) {
    // A tap anywhere clears the URL, and a null URL is how the caller knows to stop showing this
    // viewer.
    Box(
        Modifier.fillMaxSize().background(Color.Black).clickable { fullscreenMediaUrl.value = null },
        contentAlignment = Alignment.Center
    ) {
        // As with the avatar, Fit shows the full media inside the screen without cropping.
        AsyncImage(model = mediaUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}
