/*
 * Shows a creator's sparks profile: a header with picture, name, counts and bio, a grid of sparks,
 * and dialogs for sharing, editing and deleting a spark. SparksProfileScreen loads the profile and
 * the public content for creatorId through MainViewModel. It decides whether the profile is the
 * user's own and picks the list to show from the selected tab. It then hands that list, together
 * with shared MutableState holders for the tab and the two dialogs, down to the grid content.
 * SparkGridItem writes into those holders from its long-press menu, and the screen reacts by
 * showing SparkShareDialog or the delete AlertDialog, while the edit dialog stays local to each
 * item. A tap on an item sets the feed override and the pending spark id on the view model before
 * it calls the navigation callback, so both are already in place when the feed shows.
 */
package com.pellavio.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.PublicCreatorProfileResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.deleteCreatorContent
import com.pellavio.app.ui.editSpark
import com.pellavio.app.ui.loadCreatorPublicContent
import com.pellavio.app.ui.loadLikedSparksBody
import com.pellavio.app.ui.loadPublicCreatorProfile
import com.pellavio.app.ui.loadSavedSparks
import kotlinx.coroutines.launch

/** Media types that count as sparks among a creator's public content. */
private val PROFILE_SPARK_TYPES = setOf("spark", "image_spark")

/**
 * Sparks-Profil eines Creators: Bild, Name, Zahlen und ein Raster seiner Sparks. Auf dem eigenen
 * Profil gibt es dazu die Reiter „Gefällt mir“ und „Gespeichert“, und eigene Sparks lassen sich
 * löschen. Ein Tipp auf einen Spark legt die angezeigte Liste als Feed fest und kehrt zum Feed
 * zurück, der dort beginnt; [onCreatorProfile] öffnet das Creator-Profil.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SparksProfileScreen(
    creatorId: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onCreatorProfile: () -> Unit,
    onOpenStats: () -> Unit = {},
) {
    // The context is captured here so the failure Toast in the delete callback can use it outside
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collectAsState subscription recomposes the screen when its view model flow emits, so
    // displayedSparks and the fallbacks below are recomputed on every change.
    val currentUser by viewModel.currentUser.collectAsState()
    val publicContent by viewModel.creatorPublicFeed.collectAsState()
    val likedSparks by viewModel.likedSparks.collectAsState()
    val savedSparks by viewModel.savedSparks.collectAsState()
    // Keyed by creatorId, so opening another creator resets the profile to null until
    // loadPublicCreatorProfile delivers it through its callback.
    val profile = remember(creatorId) { mutableStateOf<PublicCreatorProfileResponse?>(null) }
    // The tab index is 0 for own sparks, 1 for liked and 2 for saved. Keying it by creatorId makes
    // every new profile start on tab 0.
    val selectedTab = remember(creatorId) { mutableIntStateOf(0) }
    // A non-null value means the share dialog is open for that spark. These two holders are not
    // keyed by creatorId, so they are passed down and cleared only by the dialogs themselves.
    val showShareDialogSpark = remember { mutableStateOf<CreatorContentResponse?>(null) }
    val showDeleteDialogSpark = remember { mutableStateOf<CreatorContentResponse?>(null) }
    // Deleted sparks disappear at once; the public list is not fetched again for them.
    val deletedIds = remember(creatorId) { mutableStateListOf<String>() }
    // Loading starts as true for each creatorId and is cleared only by the content load's
    // callback. The profile load never touches it.
    var isLoading by remember(creatorId) { mutableStateOf(true) }
    // While a delete is running, this flag blocks dismissing the dialog and disables both of its
    // buttons, so a second delete cannot start.
    var isDeleting by remember { mutableStateOf(false) }

    // The effect restarts whenever creatorId changes. Both loads are called one after the other
    // inside the effect's coroutine, and that coroutine is cancelled if the screen leaves
    // composition.
    LaunchedEffect(creatorId) {
        isLoading = true
        viewModel.loadPublicCreatorProfile(creatorId) { profile.value = it }
        viewModel.loadCreatorPublicContent(creatorId) { isLoading = false }
    }

    // When no user is signed in, myId is null and the screen always treats the profile as someone
    // else's.
    val myId = currentUser?.userId
    // The route carries a creator id or an account id, so either one may name the own profile.
    val isOwnProfile = myId != null && (creatorId == myId || profile.value?.id == myId)

    // Liked and saved sparks are the user's own lists and are fetched when their tab opens.
    LaunchedEffect(selectedTab.intValue, isOwnProfile) {
        // The effect is keyed on isOwnProfile as well as the tab, so it reruns when the profile
        // arrives and ownership becomes known. Choosing the same tab again does not reload, but
        // switching away and back does.
        if (!isOwnProfile) return@LaunchedEffect
        when (selectedTab.intValue) {
            1 -> viewModel.loadLikedSparksBody()
            2 -> viewModel.loadSavedSparks()
        }
    }

    // Example: content typed spark, video and image_spark, where the spark has already been
    // deleted here, leaves only the image_spark. The deletedIds filter applies to own content
    // only, not to the liked or saved lists.
    val creatorSparks = publicContent.filter { it.mediaType in PROFILE_SPARK_TYPES && it.id !in deletedIds }
    // On another creator's profile the tab value is ignored and creatorSparks is always shown. On
    // the own profile, tab 0 or any index other than 1 and 2 also falls back to creatorSparks.
    val displayedSparks = when {
        !isOwnProfile -> creatorSparks
        selectedTab.intValue == 1 -> likedSparks
        selectedTab.intValue == 2 -> savedSparks
        else -> creatorSparks
    }
    // The first spark is taken from the creator's own sparks, not from the displayed list, so
    // liked or saved sparks of others never supply the header name or picture.
    val firstSpark = creatorSparks.firstOrNull()
    // The name is the first non-blank of profile name, username, the signed-in user's name (own
    // profile only) and the first spark's creatorName. Otherwise it is empty. Example: name "" and
    // username "u42" give "u42".
    val displayName = profile.value?.name?.takeIf { it.isNotBlank() }
        ?: profile.value?.username?.takeIf { it.isNotBlank() }
        ?: currentUser?.name?.takeIf { isOwnProfile && it.isNotBlank() }
        ?: firstSpark?.creatorName
        ?: ""
    // The profile and current-user URLs go through toAbsoluteUrl, while the first spark's
    // creatorProfileImageUrl is used as it stands. If all three are missing the result is null and
    // the header shows a person icon.
    val displayImageUrl = profile.value?.profileImageUrl?.takeIf { it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) }
        ?: currentUser?.profileImageUrl?.takeIf { isOwnProfile && it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) }
        ?: firstSpark?.creatorProfileImageUrl

    // The top bar's action depends on ownership: a person button calling onCreatorProfile for
    // others, a statistics button for the own profile.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                actions = {
                    if (!isOwnProfile) {
                        IconButton(onClick = onCreatorProfile) {
                            Icon(Icons.Default.Person, contentDescription = stringResource(R.string.sparks_feed_creator_profile))
                        }
                    } else {
                        // The own profile leads to the statistics of the own sparks.
                        IconButton(onClick = onOpenStats) {
                            Icon(Icons.Default.BarChart, contentDescription = stringResource(R.string.spark_stats_title))
                        }
                    }
                },
            )
        },
    ) { padding ->
        SparksProfileScreenContent(
            isLoading = isLoading,
            displayImageUrl = displayImageUrl,
            displayName = displayName,
            isOwnProfile = isOwnProfile,
            displayedSparks = displayedSparks,
            viewModel = viewModel,
            // The feed below this screen picks up the list and the spark set by the grid item.
            onNavigateToSpark = { onBack() },
            profile = profile,
            selectedTab = selectedTab,
            showShareDialogSpark = showShareDialogSpark,
            showDeleteDialogSpark = showDeleteDialogSpark,
        )(padding)
    }

    // The share dialog is composed whenever the holder is set, whether from this screen or from a
    // grid item's menu, and dismissing it clears the holder.
    showShareDialogSpark.value?.let { spark ->
        SparkShareDialog(spark, onDismiss = { showShareDialogSpark.value = null })
    }

    // The delete dialog stays composed while deleting, so its disabled buttons show progress until
    // the callback clears the holder.
    showDeleteDialogSpark.value?.let { spark ->
        AlertDialog(
            onDismissRequest = { if (!isDeleting) showDeleteDialogSpark.value = null },
            title = { Text(stringResource(R.string.sparks_profile_delete_dialog_title)) },
            text = { Text(stringResource(R.string.sparks_profile_delete_dialog_text)) },
            confirmButton = {
                Button(
                    onClick = {
                        isDeleting = true
                        scope.launch {
                            // The callback closes the dialog on both outcomes. On success the id
                            // goes into deletedIds, which drops the spark from creatorSparks in
                            // the next composition. On failure a Toast is shown and the grid is
                            // left unchanged.
                            viewModel.deleteCreatorContent(spark.id) { ok ->
                                isDeleting = false
                                showDeleteDialogSpark.value = null
                                if (ok) {
                                    deletedIds.add(spark.id)
                                } else {
                                    Toast.makeText(context, "Löschen fehlgeschlagen.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                    enabled = !isDeleting,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.sparks_profile_delete_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialogSpark.value = null }, enabled = !isDeleting) {
                    Text(stringResource(R.string.sparks_profile_delete_cancel))
                }
            },
        )
    }
}

/**
 * Top of the grid: picture, name, @username and bio, the counts, and on the own profile the tabs
 * for own, liked and saved sparks.
 */
@Composable
internal fun SparksProfileHeader(
    displayName: String,
    isOwnProfile: Boolean,
    displayImageUrl: String?,
    profile: MutableState<PublicCreatorProfileResponse?>,
    selectedTab: MutableIntState,
) {
    // The profile value is read once per composition. While it is still null, the counts show 0
    // and the username, subscription chip and bio are left out.
    val p = profile.value
    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An 88 dp circle that shows the cropped picture when a URL is present and a person
            // icon otherwise.
            Box(
                Modifier.size(88.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (!displayImageUrl.isNullOrBlank()) {
                    AsyncImage(model = displayImageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(44.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(displayName, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The username is shown only when it differs from displayName, so it is not repeated
            // when the name fell back to the username.
            p?.username?.takeIf { it.isNotBlank() && it != displayName }?.let {
                Text("@$it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                // Both counts default to 0 until the profile loads.
                SparksProfileCount(p?.sparkCount ?: 0, "Sparks")
                SparksProfileCount(p?.subscriberCount ?: 0, stringResource(R.string.sparks_profile_subscribers_label))
            }
            // The chip appears only on another creator's profile, and only when isSubscribed is
            // exactly true; a null value hides it.
            if (!isOwnProfile && p?.isSubscribed == true) {
                Spacer(Modifier.height(8.dp))
                Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Text(
                        stringResource(R.string.sparks_feed_subscribed),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        fontSize = 12.sp,
                    )
                }
            }
            p?.bio?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
        }
        // The three tabs exist only on the own profile. Their indices 0, 1 and 2 match those read
        // by SparksProfileScreen, EmptySparksMessage and SparkGridItem.
        if (isOwnProfile) {
            TabRow(selectedTabIndex = selectedTab.intValue) {
                Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 }, icon = {
                    Icon(Icons.Default.GridOn, contentDescription = "Meine Sparks")
                })
                Tab(selected = selectedTab.intValue == 1, onClick = { selectedTab.intValue = 1 }, icon = {
                    Icon(Icons.Default.Favorite, contentDescription = stringResource(R.string.sparks_profile_likes_label))
                })
                Tab(selected = selectedTab.intValue == 2, onClick = { selectedTab.intValue = 2 }, icon = {
                    Icon(Icons.Default.Bookmark, contentDescription = "Gespeichert")
                })
            }
        }
    }
}

/**
 * Shows a bold value above a smaller label; SparksProfileHeader uses it for the sparks and
 * subscriber counts.
 */
@Composable
private fun SparksProfileCount(value: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Full-width note under the header when the selected tab has no sparks. */
@Composable
internal fun EmptySparksMessage(selectedTab: MutableIntState) {
    // The tab index is mapped to its empty-state text. Any index other than 1 or 2, including tab
    // 0 on others' profiles, uses the no-videos text.
    val text = when (selectedTab.intValue) {
        1 -> stringResource(R.string.sparks_profile_no_liked)
        2 -> stringResource(R.string.sparks_profile_no_saved)
        else -> stringResource(R.string.sparks_profile_no_videos)
    }
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * One spark of the grid in 9:16 with its likes. A tap hands the whole displayed list to the feed,
 * starting at this spark; a long press offers sharing and, for own sparks on the own tab, editing and deleting.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SparkGridItem(
    spark: CreatorContentResponse,
    isOwnProfile: Boolean,
    viewModel: MainViewModel,
    displayedSparks: List<CreatorContentResponse>,
    onNavigateToSpark: (String) -> Unit,
    selectedTab: MutableIntState,
    showShareDialogSpark: MutableState<CreatorContentResponse?>,
    showDeleteDialogSpark: MutableState<CreatorContentResponse?>,
) {
    // The menu and edit flags belong to this item's composition, so each grid cell opens its own
    // menu and edit dialog.
    var menuOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // The preview prefers previewImageUrl, then the first entry of sparkImageUrls. A null or blank
    // result leaves preview null, and a play icon is drawn instead.
    val preview = (spark.previewImageUrl ?: spark.sparkImageUrls?.firstOrNull())
        ?.takeIf { it.isNotBlank() }
        ?.let { viewModel.toAbsoluteUrl(it) }
    // The order inside onClick matters: the list override and the pending id are stored on the
    // view model before onNavigateToSpark runs, so the feed can start at this spark within the
    // same list.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(9f / 16f)
            .background(Color(0xFF1A1A1A))
            .combinedClickable(
                onClick = {
                    viewModel.setSparkFeedOverride(displayedSparks)
                    viewModel.setPendingSparkId(spark.id)
                    onNavigateToSpark(spark.id)
                },
                onLongClick = { menuOpen = true },
            ),
    ) {
        if (preview != null) {
            AsyncImage(model = preview, contentDescription = spark.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.align(Alignment.Center).size(36.dp))
        }
        // Image sparks get a small collection badge in the top corner so they can be told apart
        // from the other spark type.
        if (spark.mediaType == "image_spark") {
            Icon(
                Icons.Default.Collections,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(18.dp),
            )
        }
        Row(
            Modifier.align(Alignment.BottomStart).padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Favorite, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(3.dp))
            // The like count comes from the spark as loaded. It changes only when the list behind
            // displayedSparks is loaded again.
            Text(spark.likesCount.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // The menu is declared inside the Box, so it opens at the long-pressed cell. Every choice
        // closes it before acting.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sparks_feed_action_share)) },
                leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                onClick = {
                    menuOpen = false
                    showShareDialogSpark.value = spark
                },
            )
            // Only the creator's own uploads can be edited or deleted, not liked or saved sparks of others.
            if (isOwnProfile && selectedTab.intValue == 0) {
                // Editing only sets a local flag; the dialog is composed outside the Box, below.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.sparks_profile_edit)) },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    onClick = {
                        menuOpen = false
                        editing = true
                    },
                )
                // Delete does not act directly. It stores the spark in the screen-level holder,
                // and SparksProfileScreen then shows the confirmation dialog.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.sparks_profile_delete_confirm)) },
                    leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                    onClick = {
                        menuOpen = false
                        showDeleteDialogSpark.value = spark
                    },
                )
            }
        }
    }
    // The dialog stays composed as long as editing is true, and its onDismiss resets the flag.
    if (editing) SparkEditDialog(spark, viewModel, onDismiss = { editing = false })
}

/** Changes the own spark's title and description; after a save the creator's sparks are loaded again. */
@Composable
private fun SparkEditDialog(spark: CreatorContentResponse, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields start from the spark's title and description, with null turned into an empty
    // string.
    var title by remember { mutableStateOf(spark.title.orEmpty()) }
    var description by remember { mutableStateOf(spark.description.orEmpty()) }
    // While saving is set, the dialog cannot be dismissed and both buttons are disabled.
    var saving by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text(stringResource(R.string.sparks_profile_edit)) },
        text = {
            Column {
                OutlinedTextField(title, { title = it }, label = { Text(stringResource(R.string.spark_editor_title_label)) }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text(stringResource(R.string.spark_editor_description_label)) })
            }
        },
        confirmButton = {
            Button(onClick = {
                saving = true
                scope.launch {
                    // Title and description are trimmed before they are sent. The message from the
                    // callback is shown as a Toast on both outcomes, and the dialog closes only on
                    // success.
                    editSpark(viewModel.apiService, spark.id, title.trim(), description.trim()) { ok, message ->
                        saving = false
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        if (ok) {
                            // The reload runs in viewModelScope rather than the dialog's scope,
                            // because onDismiss removes this dialog right afterwards, which
                            // cancels its rememberCoroutineScope.
                            viewModel.viewModelScope.launch { viewModel.loadCreatorPublicContent(spark.creatorId) {} }
                            onDismiss()
                        }
                    }
                }
            }, enabled = !saving) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text(stringResource(R.string.sparks_profile_delete_cancel)) } },
    )
}

/** Copies the spark's link or passes it to another app. */
@Composable
private fun SparkShareDialog(spark: CreatorContentResponse, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The link is built only from the spark id, and both share actions use it.
    val link = "lethe://spark/${spark.id}"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.sparks_feed_share_title)) },
        text = {
            Column {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.sparks_feed_share_copy_link)) },
                    leadingContent = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                        // Copying puts the link on the system clipboard as plain text, shows a
                        // confirmation Toast and closes the dialog.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Spark", link))
                        Toast.makeText(context, context.getString(R.string.sparks_feed_share_link_copied), Toast.LENGTH_SHORT).show()
                        onDismiss()
                    },
                )
                ListItem(
                    headlineContent = { Text(stringResource(R.string.sparks_feed_share_external)) },
                    leadingContent = { Icon(Icons.Default.Share, contentDescription = null) },
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                        // The shared text is the title followed by the link on a new line. With a
                        // null or blank title, only the link is sent.
                        val text = listOfNotNull(spark.title?.takeIf { it.isNotBlank() }, link).joinToString("\n")
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        // The chooser lets the user pick the receiving app each time, and the
                        // dialog is closed right after it starts.
                        context.startActivity(Intent.createChooser(send, null))
                        onDismiss()
                    },
                )
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}
