/*
 * Shows a chat partner's profile full-screen and hosts the dialogs reached from it: the picture
 * viewer, all media, notification settings, the block confirmation and the video player.
 * ContactProfileDialog prepares the data, which means media messages with absolute URLs, the
 * strip's gallery entries, the contact's stored notification settings and links fetched from the
 * server. It also holds every open/closed flag as MutableState that the body composables receive
 * and set. A LaunchedEffect turns the tile and avatar flags into actions and then clears them.
 * Notification changes go into the shared state and are saved through the view model, while
 * blocking reports the user and then reloads the blocked list.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.pellavio.app.ContactNotificationPrefs
import com.pellavio.app.ContactNotificationSettings
import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadBlockedUsers
import com.pellavio.app.ui.reportUserBlock
import com.pellavio.app.ui.saveContactNotificationSettings
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Message types whose pictures the profile's media strip shows. */
private val STRIP_TYPES = CHAT_MEDIA_TABS[0].second + CHAT_MEDIA_TABS[1].second

/**
 * Full-screen profile of a chat partner: picture (a tap enlarges it), name, number and links, two
 * rows of the media last shared in the chat ([messages]) with the way to all of them, and the menu
 * with the contact's notifications and blocking. A long press on a tile opens the medium; a
 * document opens through [onOpenDocument].
 */
@Composable
internal fun ContactProfileDialog(
    contact: ContactEntity,
    messages: List<MessageEntity>,
    viewModel: MainViewModel,
    isBlocked: Boolean,
    onOpenDocument: (MessageEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Tied to this composable rather than to the confirm dialog, so the block request keeps
    // running after the confirm dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // Newest first; the server's media carry relative URLs (a multi-picture message keeps its JSON list).
    val mediaMessages = remember(messages) {
        // Keeps only messages that have a URL and whose type belongs to any CHAT_MEDIA_TABS tab.
        // Everything else in the chat is dropped.
        messages.filter { it.mediaUrl != null && CHAT_MEDIA_TABS.any { (_, types) -> it.mediaType in types } }
            .sortedByDescending { it.timestamp }
            .map { m -> if (m.mediaType == "multi_image") m else m.copy(mediaUrl = viewModel.toAbsoluteUrl(m.mediaUrl!!)) }
    }
    // Only the types of the first two media tabs feed the strip. At most STRIP_SIZE (24) entries
    // are kept, and each entry's url is passed through toAbsoluteUrl.
    val stripEntries = remember(mediaMessages) {
        buildGalleryEntries(mediaMessages.filter { it.mediaType in STRIP_TYPES }).take(STRIP_SIZE)
            .map { it.copy(url = viewModel.toAbsoluteUrl(it.url)) }
    }
    // Stays null until the profile fetch returns, and also when the server has no links or only
    // blank ones.
    val remoteLinks = remember { mutableStateOf<String?>(null) }
    val showEnlargedAvatar = remember { mutableStateOf(false) }
    val showAllMedia = remember { mutableStateOf(false) }
    // The tile sets this message, and mediaActionUrl optionally names the exact URL to open. The
    // LaunchedEffect below consumes both and resets them.
    val mediaActionMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val mediaActionUrl = remember { mutableStateOf<String?>(null) }
    // Keyed on the user id, so showing another contact reloads that contact's stored settings from
    // ContactNotificationPrefs.
    val notifSettings = remember(contact.userId) { mutableStateOf(ContactNotificationPrefs.get(context, contact.userId)) }
    val showNotificationSettings = remember { mutableStateOf(false) }
    val showBlockConfirm = remember { mutableStateOf(false) }
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    val fullscreenVideo = remember { mutableStateOf<MessageEntity?>(null) }
    // A blank picture URL counts as none. A null avatarUrl disables the avatar click in the header
    // and keeps the enlarge request from doing anything.
    val avatarUrl = contact.profileImageUrl?.takeIf { it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) }

    // The links are part of the server's profile only, not of the stored contact.
    LaunchedEffect(contact.userId) { remoteLinks.value = viewModel.getUserProfile(contact.userId)?.links?.takeIf { it.isNotBlank() } }
    // Routes a medium to its viewer by type. Videos open the player with the message's URL
    // replaced, audio types go to the view model's player, documents and code go to the caller,
    // and every other type opens in the picture viewer. Audio and picture URLs are passed through
    // toAbsoluteUrl again.
    val openMedia: (MessageEntity, String) -> Unit = { msg, url ->
        when (msg.mediaType) {
            "video", "circle_video" -> fullscreenVideo.value = msg.copy(mediaUrl = url)
            "audio", "audio_e2ee", "audio_music" -> viewModel.requestPlayAudio(viewModel.toAbsoluteUrl(url))
            "document", "code" -> onOpenDocument(msg)
            else -> fullscreenImageUrl.value = viewModel.toAbsoluteUrl(url)
        }
    }
    // A long-pressed tile opens its medium; an enlarged avatar shows in the same picture viewer.
    LaunchedEffect(mediaActionMessage.value, showEnlargedAvatar.value) {
        // Keyed on both flags. After acting, it resets all three values, which starts the effect
        // once more with nothing left to do.
        val msg = mediaActionMessage.value
        // The tile's own URL wins; otherwise the message's URL is used, or an empty string if it
        // has none.
        if (msg != null) openMedia(msg, mediaActionUrl.value ?: msg.mediaUrl.orEmpty())
        // Enlarging the avatar reuses the same picture viewer as the media.
        if (showEnlargedAvatar.value && avatarUrl != null) fullscreenImageUrl.value = avatarUrl
        mediaActionMessage.value = null
        mediaActionUrl.value = null
        showEnlargedAvatar.value = false
    }

    // The contact is handed on with the already absolute avatar URL, because the header expects an
    // absolute picture URL.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ContactProfileDialogContent(
            contact.displayName, onDismiss, contact.copy(profileImageUrl = avatarUrl), stripEntries, viewModel, isBlocked, remoteLinks,
            showEnlargedAvatar, showAllMedia, mediaMessages, mediaActionMessage, mediaActionUrl,
            notifSettings, showNotificationSettings, showBlockConfirm,
        ).Content()
    }
    // Receives the same openMedia, so a tile in the full list opens the same viewers as the strip.
    if (showAllMedia.value) ContactAllMediaDialog(mediaMessages, viewModel, openMedia) { showAllMedia.value = false }
    if (showNotificationSettings.value) {
        // Writes the state first so that the settings dialog, which reads notifSettings, redraws
        // with the change; then the settings are saved through the view model.
        ContactNotificationSettingsDialog(notifSettings, onDismiss = { showNotificationSettings.value = false }) { settings ->
            notifSettings.value = settings
            viewModel.saveContactNotificationSettings(contact.userId, contact.displayName, settings)
        }
    }
    // The confirm button closes this dialog before the report is launched, so a second tap cannot
    // start another request.
    if (showBlockConfirm.value) {
        AlertDialog(
            onDismissRequest = { showBlockConfirm.value = false },
            title = { Text(stringResource(R.string.contacts_block_title)) },
            text = { Text(stringResource(R.string.contacts_block_text, contact.displayName)) },
            confirmButton = {
                TextButton(onClick = {
                    showBlockConfirm.value = false
                    // The server blocks a reported user for the reporter; the list then shows the block.
                    scope.launch { viewModel.reportUserBlock(contact.userId, "other", "", "contact_profile") { viewModel.loadBlockedUsers() } }
                }) { Text(stringResource(R.string.contacts_block_button), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showBlockConfirm.value = false }) { Text("Abbrechen") } },
        )
    }
    // Composed after the profile Dialog, so the picture viewer stacks on top of it. The viewer
    // receives the state so it can close itself.
    fullscreenImageUrl.value?.let { url ->
        Dialog(onDismissRequest = { fullscreenImageUrl.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            GroupMemberProfileDialogFullscreen(fullscreenImageUrl, url)()
        }
    }
    // The message passed here already carries the video URL set by openMedia.
    fullscreenVideo.value?.let { msg ->
        ChatVideoPlayerDialog(msg.mediaUrl.orEmpty(), contact.userId, viewModel, msg) { fullscreenVideo.value = null }
    }
}

/** Two rows of 12 tiles. */
private const val STRIP_SIZE = 24

/** Top bar of the contact profile: the contact's name and the close button. */
@Composable
internal fun ContactProfileDialogTopBar(displayName: String, onDismiss: () -> Unit) = GroupMemberProfileDialogTopBar(displayName, onDismiss)

/** The profile's body below the top bar ([ContactProfileDialogLambda]). */
@Composable
internal fun ContactProfileDialogBody(
    padding: PaddingValues,
    contact: ContactEntity,
    stripEntries: List<GalleryEntry>,
    viewModel: MainViewModel,
    isBlocked: Boolean,
    remoteLinks: MutableState<String?>,
    showEnlargedAvatar: MutableState<Boolean>,
    showAllMedia: MutableState<Boolean>,
    mediaMessages: List<MessageEntity>,
    mediaActionMessage: MutableState<MessageEntity?>,
    mediaActionUrl: MutableState<String?>,
    notifSettings: MutableState<ContactNotificationSettings>,
    showNotificationSettings: MutableState<Boolean>,
    showBlockConfirm: MutableState<Boolean>,
) {
    // Forwards all state to ContactProfileDialogLambda and calls the returned function with the
    // Scaffold's padding.
    ContactProfileDialogLambda(
        contact, stripEntries, viewModel, isBlocked, remoteLinks, showEnlargedAvatar, showAllMedia, mediaMessages,
        mediaActionMessage, mediaActionUrl, notifSettings, showNotificationSettings, showBlockConfirm,
    )(padding)
}

/**
 * Picture (a tap enlarges it), name, number and LetheID, the contact's info and links. The
 * contact's picture URL is already absolute here.
 */
@Composable
internal fun ContactProfileHeader(contact: ContactEntity, remoteLinks: String?, onAvatarClick: () -> Unit) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A blank URL counts as no picture, and without a picture the circle ignores taps.
        val imageUrl = contact.profileImageUrl?.takeIf { it.isNotBlank() }
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer)
                .clickable(enabled = imageUrl != null, onClick = onAvatarClick),
            contentAlignment = Alignment.Center,
        ) {
            // The initial is drawn first and the image over it, so the letter shows wherever no
            // image is drawn. A blank name shows "?".
            Text(contact.displayName.trim().firstOrNull()?.uppercase() ?: "?", fontWeight = FontWeight.Bold, fontSize = 38.sp)
            imageUrl?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Spacer(Modifier.height(8.dp))
        Text(contact.displayName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        // A blank number is skipped and a missing LetheID leaves out its part. The remaining parts
        // are joined with " · ", for example "number · LetheID: id", and the line is omitted when
        // both are absent.
        val ids = listOfNotNull(contact.fakeNumber.takeIf { it.isNotBlank() }, contact.letheId?.let { "LetheID: $it" })
        if (ids.isNotEmpty()) Text(ids.joinToString(" · "), color = secondary, fontSize = 13.sp)
        contact.userInfo?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 8.dp)) }
        // The server's links come first, then the stored social links; null and blank values are
        // dropped.
        val links = listOfNotNull(remoteLinks, contact.instagramLink, contact.tiktokLink, contact.youtubeLink).filter { it.isNotBlank() }
        links.forEach { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
    }
}

/** A tile of the profile's media strip: [ItemContentLambda] for this one entry. */
@Composable
internal fun LazyGridItemScope.GalleryThumbnail(
    entry: GalleryEntry,
    viewModel: MainViewModel,
    mediaActionMessage: MutableState<MessageEntity?>,
    mediaActionUrl: MutableState<String?>,
) {
    // remember(entry) rebuilds the ItemContentLambda only when the entry changes. Content(0) draws
    // index 0 of its one-element list, which is this entry.
    with(remember(entry) { ItemContentLambda(listOf(entry), viewModel, mediaActionMessage, mediaActionUrl) }) { Content(0) }
}

/** A row of the profile's menu: icon, title and an optional subtitle. */
@Composable
internal fun ContactMenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    // The tint colors both the icon and the title, while the subtitle keeps the variant color.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(24.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = tint)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        }
    }
}

/** One line on the contact's notifications: muted (until when), adjusted, or standard. */
@Composable
internal fun contactNotificationSummary(settings: ContactNotificationSettings): String = when {
    // Checked before isMuted so that a permanent mute shows its own text and is never formatted as
    // a date.
    settings.muteUntil == ContactNotificationSettings.MUTE_FOREVER -> stringResource(R.string.contact_notif_muted_forever)
    settings.isMuted() -> stringResource(
        R.string.contact_notif_muted_until,
        SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN).format(Date(settings.muteUntil)),
    )
    // An unmuted contact with any custom message or call setting, or with a muted status, is
    // summarized as custom.
    settings.hasCustomMessageChannel || settings.hasCustomCall || settings.statusMuted -> stringResource(R.string.contact_notif_custom)
    else -> stringResource(R.string.contact_notif_standard)
}

/** All media of the contact's chat in tabs ([ContactAllMediaDialogContent]); tab row and pager follow each other. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactAllMediaDialog(
    mediaMessages: List<MessageEntity>,
    viewModel: MainViewModel,
    onOpenMedia: (MessageEntity, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The tab titles, in CHAT_MEDIA_TABS order.
    val tabs = remember { CHAT_MEDIA_TABS.map { it.first } }
    // Maps each tab title to the messages of its types. A type listed in more than one tab shows
    // its messages in each of those tabs.
    val groupedMedia = remember(mediaMessages) { CHAT_MEDIA_TABS.associate { (tab, types) -> tab to mediaMessages.filter { it.mediaType in types } } }
    // One pager page per tab, so page index and tab index match.
    val pagerState = rememberPagerState { tabs.size }
    val selectedTab = remember { mutableIntStateOf(0) }
    // This effect reacts to a tab selection and the next one to a page change, so each side
    // follows the other.
    LaunchedEffect(selectedTab.intValue) { GroupInfoScreenPagerScroll(pagerState, selectedTab)() }
    LaunchedEffect(pagerState.currentPage) { GroupInfoScreenSelectedTabSync(pagerState, selectedTab)() }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.contact_profile_media)) },
                navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Schließen") } },
            )
        }) { padding -> ContactAllMediaDialogContent(pagerState, selectedTab, tabs, groupedMedia, viewModel, onOpenMedia)(padding) }
    }
}
