/*
 * Shows the VIP area as one Compose screen. Its two tabs are a content feed with search, creator
 * sheets, purchase and share dialogs, and a forum whose categories, threads and posts sit on three
 * pages that slide sideways. All UI state is held in `remember`ed values in `VipScreen` and handed
 * down as `MutableState`s or callbacks. Keyed `LaunchedEffect`s turn changes of that state into
 * loads on `MainViewModel`. Loaded data comes back through the view model's flows, or through
 * callbacks that fill the local category and thread caches.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.VipCategoryResponse
import com.pellavio.app.data.network.VipDiscussionReplyResponse
import com.pellavio.app.data.network.VipDiscussionResponse
import com.pellavio.app.data.network.VipThreadResponse
import com.pellavio.app.ui.CreateVipThreadWithContentAction
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.addContact
import com.pellavio.app.ui.checkSubscription
import com.pellavio.app.ui.createDiscussionReply
import com.pellavio.app.ui.createVipDiscussion
import com.pellavio.app.ui.editVipThread
import com.pellavio.app.ui.likeVipDiscussion
import com.pellavio.app.ui.loadVipCategoriesWithCallback
import com.pellavio.app.ui.loadVipDiscussions
import com.pellavio.app.ui.loadVipFeed
import com.pellavio.app.ui.loadVipThreadMessages
import com.pellavio.app.ui.loadVipThreadMessagesUpdate
import com.pellavio.app.ui.loadVipThreadsWithCallback
import com.pellavio.app.ui.purchaseContent
import com.pellavio.app.ui.searchVip
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/** The filter entry that shows every category. */
private const val ALL_CATEGORIES = "Alle"

/** The category of content for adults only; offered and shown to age-verified users only. */
private const val ADULT_CATEGORY = "18+"

/** How often the open thread is fetched again, so posts of others appear. */
private const val THREAD_REFRESH_MS = 15_000L

/**
 * The categories the VIP feed can be filtered by, "Alle" first; the adult category only for
 * age-verified users.
 */
internal fun vipCategories(is18Verified: Boolean): List<String> =
    listOf(ALL_CATEGORIES, "Allgemein", "Kunst", "Musik", "Fotografie", "Lifestyle", "Gaming", "Bildung", "Comedy", "Sport", "Technik") +
        if (is18Verified) listOf(ADULT_CATEGORY) else emptyList()

/**
 * The VIP area with two tabs. "VIP Content" is the feed of creators' paid and free content, with
 * a category filter, a search, the discussions of the chosen category, the creator's profile,
 * sharing to a contact, and unlocking paid items with Styx. "VIP Discussion" is the forum: root
 * categories as a honeycomb, then the threads of a category, then a thread's posts, three pages
 * that slide sideways.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VipScreen(
    viewModel: MainViewModel,
    navController: NavHostController,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentUser = viewModel.currentUser.collectAsState()
    val vipFeed by viewModel.vipFeed.collectAsState()
    val vipSubscribedCategories = viewModel.vipSubscribedCategories.collectAsState()
    val vipThreadMessages = viewModel.vipThreadMessages.collectAsState()
    val vipDiscussions by viewModel.vipDiscussions.collectAsState()
    val vipDiscussionReplies by viewModel.vipDiscussionReplies.collectAsState()
    val vipSearchResults by viewModel.vipSearchResults.collectAsState()
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    val is18Verified = currentUser.value?.is18Verified == true

    // ── Tabs, filter and search ──
    val selectedVipTab = remember { mutableIntStateOf(0) }
    // The discussion opened from the content tab. While it is set, it replaces the feed, and the
    // effect below loads its replies.
    val selectedDiscussion = remember { mutableStateOf<VipDiscussionResponse?>(null) }
    val showCategoryMenu = remember { mutableStateOf(false) }
    // Holds one of the strings from `vipCategories`. `ALL_CATEGORIES` means no filter, so no
    // discussions are loaded for it.
    val selectedCategory = remember { mutableStateOf(ALL_CATEGORIES) }
    val isSearchActive = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }

    // ── Feed dialogs and sheets ──
    val purchaseItem = remember { mutableStateOf<CreatorContentResponse?>(null) }
    val showCreatorProfile = remember { mutableStateOf<CreatorContentResponse?>(null) }
    val shareItem = remember { mutableStateOf<CreatorContentResponse?>(null) }
    val showCreateDiscussion = remember { mutableStateOf(false) }

    // ── Forum ──
    // Root categories are kept here: the view model's category list holds whichever level was
    // loaded last.
    val rootCategories = remember { mutableStateOf<List<VipCategoryResponse>>(emptyList()) }
    // Child categories cached per parent id. A parent with an entry is not fetched again by the
    // expand effects, so the cache lives as long as this composition.
    val childrenByParent = remember { mutableStateMapOf<String, List<VipCategoryResponse>>() }
    // Threads cached per category id, each list already sorted with `VipThreadActivityComparator`.
    // The expand, leaf-selection, thread-creation and rename paths all write here.
    val threadsByCategory = remember { mutableStateMapOf<String, List<VipThreadResponse>>() }
    // These two ids form the honeycomb's expansion: at most one root and one level-1 category are
    // open at a time.
    val expandedRootId = remember { mutableStateOf<String?>(null) }
    val expandedSubId = remember { mutableStateOf<String?>(null) }
    // The category whose threads fill forum page 1. Setting it both triggers a fresh thread fetch
    // and moves the slide to that page.
    val selectedLeafCategoryId = remember { mutableStateOf<String?>(null) }
    // Which category a new thread goes into. It is separate from `showCreateThread`, and the
    // dialog shows only when both are set.
    val createThreadCategoryId = remember { mutableStateOf<String?>(null) }
    val showCreateThread = remember { mutableStateOf(false) }
    val selectedVipThread = remember { mutableStateOf<VipThreadResponse?>(null) }
    // The thread being renamed. The same value drives the rename dialog's visibility.
    val showEditThreadDialog = remember { mutableStateOf<VipThreadResponse?>(null) }
    val editThreadTitle = remember { mutableStateOf("") }
    val threadMessageInput = remember { mutableStateOf("") }
    // The horizontal position of the forum pages in page units, from 0f to 2f. It is animated
    // towards `slideTarget`.
    val diskussionenSlide = remember { Animatable(0f) }

    // ── Loading ──
    LaunchedEffect(Unit) {
        // Loads the top level once per composition and keeps only entries whose `parentId` is
        // null. Later loads that pass a parent id go through the callback into `childrenByParent`
        // instead.
        viewModel.loadVipCategoriesWithCallback(null) { list -> rootCategories.value = list.filter { it.parentId == null } }
    }
    // Re-runs whenever the filter changes. For "Alle" the category is null, so the feed loads
    // unfiltered and no discussions load. For "Kunst" the feed is narrowed to "Kunst" and that
    // category's discussions load as well.
    LaunchedEffect(selectedCategory.value) {
        val category = selectedCategory.value.takeUnless { it == ALL_CATEGORIES }
        viewModel.loadVipFeed(category = category)
        if (category != null) viewModel.loadVipDiscussions(category)
    }
    // Every keystroke changes `searchQuery`, which cancels the pending `delay` and restarts it.
    // Only a query that stays unchanged for 400 ms reaches `searchVip`. A query shorter than two
    // characters after trimming, such as "a" or " b ", never searches.
    LaunchedEffect(isSearchActive.value, searchQuery.value) {
        val q = searchQuery.value.trim()
        if (isSearchActive.value && q.length >= 2) {
            // Waits for a pause in typing, so not every key stroke asks the server.
            delay(400)
            viewModel.searchVip(q)
        }
    }
    // A new root closes the open level-1 category and loads the root's children once.
    LaunchedEffect(expandedRootId.value) {
        // Runs on every root change, including collapsing to null, so a level-1 category of the
        // old root cannot stay open under the new one.
        expandedSubId.value = null
        val id = expandedRootId.value ?: return@LaunchedEffect
        if (childrenByParent[id] == null) {
            viewModel.loadVipCategoriesWithCallback(id) { list -> childrenByParent[id] = list }
        }
    }
    // A level-1 category shows its subcategories, or, when it has none, the button to its threads.
    LaunchedEffect(expandedSubId.value) {
        // Returns early when either cache already has this id, so each level-1 category is asked
        // about its children at most once. When the category has no children, its threads are
        // fetched in a new coroutine from `scope`, and the thread list then takes the place of the
        // children.
        val id = expandedSubId.value ?: return@LaunchedEffect
        if (childrenByParent[id] != null || threadsByCategory[id] != null) return@LaunchedEffect
        viewModel.loadVipCategoriesWithCallback(id) { list ->
            if (list.isNotEmpty()) childrenByParent[id] = list
            else scope.launch {
                viewModel.loadVipThreadsWithCallback(id) { threads -> threadsByCategory[id] = threads.sortedWith(VipThreadActivityComparator()) }
            }
        }
    }
    // Unlike the expand effects, this one has no cache check. Each time a leaf becomes selected,
    // its threads are fetched again and replace the cached list.
    LaunchedEffect(selectedLeafCategoryId.value) {
        val id = selectedLeafCategoryId.value ?: return@LaunchedEffect
        viewModel.loadVipThreadsWithCallback(id) { threads -> threadsByCategory[id] = threads.sortedWith(VipThreadActivityComparator()) }
    }
    LaunchedEffect(selectedVipThread.value?.id) {
        // Keyed on the thread id, not the object. A rename that replaces `selectedVipThread` with
        // an updated copy therefore does not restart polling.
        val id = selectedVipThread.value?.id ?: return@LaunchedEffect
        // The previous thread's posts must not show while this one loads.
        viewModel.loadVipThreadMessagesUpdate(emptyList())
        threadMessageInput.value = ""
        // Polls until the effect is cancelled, which happens when another thread is opened, the
        // thread is closed, or the screen leaves composition. A thread opened at 0 s is fetched at
        // 0, 15 and 30 s, and so on.
        while (isActive) {
            viewModel.loadVipThreadMessages(id)
            delay(THREAD_REFRESH_MS)
        }
    }
    LaunchedEffect(selectedDiscussion.value?.id) {
        // Runs each time another discussion is opened. Replies of the previous discussion stay in
        // the view model until the new ones arrive; the view filters them by discussion id.
        val id = selectedDiscussion.value?.id ?: return@LaunchedEffect
        loadDiscussionRepliesOf(viewModel, id)
    }
    // The forum pages: categories (0), threads (1), a thread's posts (2).
    val slideTarget = when {
        selectedVipThread.value != null -> 2f
        selectedLeafCategoryId.value != null -> 1f
        else -> 0f
    }
    // Each change of target animates from wherever the slide currently is, over 350 ms. Quick back
    // presses therefore reverse smoothly instead of jumping.
    LaunchedEffect(slideTarget) { diskussionenSlide.animateTo(slideTarget, tween(350)) }

    // Back closes what is open inside the screen before it leaves the screen.
    BackHandler(enabled = isSearchActive.value || selectedDiscussion.value != null || (selectedVipTab.intValue == 1 && slideTarget > 0f)) {
        // The checks go from the innermost forum page outward, then the open discussion, then the
        // search. The enabled condition above keeps this handler off when nothing inside is open,
        // so the system back then leaves the screen. On tab 1 at page 0 it stays off even if a
        // search from tab 0 is still active.
        when {
            selectedVipTab.intValue == 1 && selectedVipThread.value != null -> selectedVipThread.value = null
            selectedVipTab.intValue == 1 && selectedLeafCategoryId.value != null -> selectedLeafCategoryId.value = null
            selectedDiscussion.value != null -> selectedDiscussion.value = null
            else -> {
                isSearchActive.value = false
                searchQuery.value = ""
            }
        }
    }

    // The top bar stacks the app bar (search field or title, back arrow, search toggle and the
    // shared actions) above the tab row. The body shows either the content tab or the forum.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        if (isSearchActive.value) {
                            TextField(
                                value = searchQuery.value,
                                onValueChange = { searchQuery.value = it },
                                placeholder = { Text("Inhalte und Threads suchen") },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent
                                ),
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            Text("VIP")
                        }
                    },
                    navigationIcon = {
                        if (navController.previousBackStackEntry != null) {
                            // The arrow appears only when the nav back stack has an entry below
                            // this screen.
                            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
                        }
                    },
                    actions = {
                        if (selectedVipTab.intValue == 0) {
                            // The search toggle exists only on the content tab. Closing it clears
                            // the query, so the feed falls back to the unfiltered list.
                            IconButton(onClick = {
                                isSearchActive.value = !isSearchActive.value
                                if (!isSearchActive.value) searchQuery.value = ""
                            }) {
                                Icon(
                                    if (isSearchActive.value) Icons.Default.Close else Icons.Default.Search,
                                    contentDescription = if (isSearchActive.value) "Suche schließen" else "Suchen"
                                )
                            }
                        }
                        TopAppBarActions(selectedVipTab, showCategoryMenu, is18Verified, selectedCategory, isSearchActive, searchQuery).invoke(this)
                    }
                )
                TabRow(selectedTabIndex = selectedVipTab.intValue) {
                    // `VipTabs` also receives `selectedDiscussion`, so switching tabs can act on
                    // an open discussion as well as on the tab index.
                    VipTabs(selectedVipTab, selectedDiscussion).invoke()
                }
            }
        }
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            if (selectedVipTab.intValue == 0) {
                val discussion = selectedDiscussion.value
                if (discussion != null) {
                    // The list entry may have changed (likes, reply count) since it was opened.
                    val current = vipDiscussions.firstOrNull { it.id == discussion.id } ?: discussion
                    // The replies are narrowed to this discussion's id. Replies with an empty
                    // `discussionId` are also kept, so they show under whichever discussion is
                    // open. Like and reply run in `viewModelScope`, so they finish even if the
                    // view leaves composition.
                    VipDiscussionView(
                        discussion = current,
                        replies = vipDiscussionReplies.filter { it.discussionId == current.id || it.discussionId.isEmpty() },
                        onBack = { selectedDiscussion.value = null },
                        onLike = { viewModel.viewModelScope.launch { likeVipDiscussion(viewModel, current.id) } },
                        onReply = { text, onDone ->
                            viewModel.viewModelScope.launch { viewModel.createDiscussionReply(current.id, text, onDone) }
                        }
                    )
                } else {
                    // `discussions` is pre-filtered to the exact selected category. With "Alle" it
                    // is empty in practice, since discussions are only loaded for a real category.
                    // `onOpenThread` jumps into the forum tab with the hit's category and thread
                    // both set.
                    VipContentTab(
                        viewModel = viewModel,
                        navController = navController,
                        vipFeed = vipFeed,
                        selectedCategory = selectedCategory.value,
                        is18Verified = is18Verified,
                        searchQuery = searchQuery.value,
                        isSearchActive = isSearchActive.value,
                        searchResults = vipSearchResults,
                        discussions = vipDiscussions.filter { it.category == selectedCategory.value },
                        purchaseItem = purchaseItem,
                        showCreatorProfile = showCreatorProfile,
                        shareItem = shareItem,
                        onOpenDiscussion = { selectedDiscussion.value = it },
                        onCreateDiscussion = { showCreateDiscussion.value = true },
                        onOpenThread = { thread ->
                            selectedVipTab.intValue = 1
                            selectedLeafCategoryId.value = thread.categoryId
                            selectedVipThread.value = thread
                        }
                    )
                }
            } else {
                // The forum page content receives all forum state holders and the slide
                // animatable. It reads and writes them directly, so the effects above react to
                // what it changes.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    VipScreenBoxContent(
                        diskussionenSlide, childrenByParent, threadsByCategory, viewModel, rootCategories,
                        expandedRootId, expandedSubId, vipSubscribedCategories, selectedLeafCategoryId,
                        createThreadCategoryId, showCreateThread, currentUser, selectedVipThread,
                        showEditThreadDialog, editThreadTitle, vipThreadMessages, threadMessageInput
                    )
                }
            }
        }
    }

    // ── Dialogs and sheets ──
    purchaseItem.value?.let { item ->
        VipPurchaseDialog(item, currentUser.value?.styx ?: 0, onDismiss = { purchaseItem.value = null }) { onFinished ->
            scope.launch {
                // `onFinished` runs before anything else so the dialog's spinner resets in both
                // outcomes. On success the dialog is closed, the server message (or
                // "Freigeschaltet") is toasted, and the unlocked content opens. On failure the
                // dialog stays open for another try.
                viewModel.purchaseContent(item.id) { ok, message ->
                    onFinished()
                    if (ok) {
                        purchaseItem.value = null
                        Toast.makeText(context, message ?: "Freigeschaltet", Toast.LENGTH_SHORT).show()
                        navController.navigate("content_view/${item.id}")
                    } else {
                        Toast.makeText(context, message ?: "Kauf fehlgeschlagen", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
    // The sheet's post list comes from the feed already loaded, matched on `creatorId`, not from a
    // separate fetch. Opening the full profile prefers the item's `accountId` over the id passed
    // back by the sheet.
    showCreatorProfile.value?.let { creatorItem ->
        VipCreatorProfileSheet(
            creatorItem = creatorItem,
            creatorPosts = vipFeed.filter { it.creatorId == creatorItem.creatorId },
            viewModel = viewModel,
            onNavigateToSparksProfile = { id -> navController.navigate("sparks_profile/${creatorItem.accountId ?: id}") },
            onNavigateToContent = { id -> navController.navigate("content_view/$id") },
            onDismiss = { showCreatorProfile.value = null }
        )
    }
    // The sheet is shown while `shareItem` is set, and its `onDismiss` clears that state.
    shareItem.value?.let { item ->
        VipShareSheet(item, contacts, viewModel, context, onDismiss = { shareItem.value = null })
    }
    // The new discussion's category is read from `selectedCategory` when the coroutine starts, so
    // it matches the category shown in the dialog title.
    if (showCreateDiscussion.value) {
        VipCreateDiscussionDialog(
            category = selectedCategory.value,
            onDismiss = { showCreateDiscussion.value = false },
            onCreate = { title, content, onDone ->
                viewModel.viewModelScope.launch { viewModel.createVipDiscussion(title, content, selectedCategory.value, onDone) }
            }
        )
    }
    // Copied into a local val so the smart cast to non-null holds inside the dialog's lambdas,
    // which read it later.
    val createCategory = createThreadCategoryId.value
    if (showCreateThread.value && createCategory != null) {
        VipCreateThreadDialog(
            onDismiss = { showCreateThread.value = false },
            onCreate = { title, body, urls, media, onDone ->
                viewModel.viewModelScope.launch {
                    // `CreateVipThreadWithContentAction` builds a callable that is invoked right
                    // away with the trailing `()`. Its result callback first hands `ok` to the
                    // dialog so the spinner resets. On success it closes the dialog, shows the
                    // target category's thread page and refetches that list. On failure the dialog
                    // stays open with a toast.
                    CreateVipThreadWithContentAction(viewModel, createCategory, title, body, urls, media) { ok ->
                        onDone(ok)
                        if (ok) {
                            showCreateThread.value = false
                            // The category's threads are fetched again, with the new one among them.
                            selectedLeafCategoryId.value = createCategory
                            viewModel.viewModelScope.launch {
                                viewModel.loadVipThreadsWithCallback(createCategory) { threads ->
                                    threadsByCategory[createCategory] = threads.sortedWith(VipThreadActivityComparator())
                                }
                            }
                        } else {
                            Toast.makeText(context, "Thread konnte nicht erstellt werden", Toast.LENGTH_SHORT).show()
                        }
                    }()
                }
            }
        )
    }
    // Rename dialog. The title is capped at 200 characters while typing, Save is enabled only for
    // a non-blank title, and the trimmed title is sent.
    showEditThreadDialog.value?.let { thread ->
        AlertDialog(
            onDismissRequest = { showEditThreadDialog.value = null },
            title = { Text("Thread umbenennen") },
            text = {
                OutlinedTextField(
                    value = editThreadTitle.value,
                    onValueChange = { editThreadTitle.value = it.take(200) },
                    label = { Text("Titel") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    enabled = editThreadTitle.value.isNotBlank(),
                    onClick = {
                        val title = editThreadTitle.value.trim()
                        scope.launch {
                            // On failure only a toast appears, and the dialog stays open with the
                            // typed title.
                            editVipThread(viewModel.apiService, thread.id, title) { ok, updated ->
                                if (ok) {
                                    // Uses the thread the server returned when there is one.
                                    // Otherwise it copies the old thread with only the title
                                    // changed.
                                    val renamed = updated ?: thread.copy(title = title)
                                    // The thread may be cached under more than one category key,
                                    // for example after a search jump. Every cached list is
                                    // rewritten so the new title shows everywhere. Iterating a
                                    // copy of the keys avoids changing the map while walking its
                                    // live key set.
                                    threadsByCategory.keys.toList().forEach { key ->
                                        threadsByCategory[key] = threadsByCategory[key].orEmpty().map { if (it.id == thread.id) renamed else it }
                                    }
                                    // Replacing the open thread updates the title on the posts
                                    // page. Polling is keyed on the id, so it continues without a
                                    // restart.
                                    if (selectedVipThread.value?.id == thread.id) selectedVipThread.value = renamed
                                    showEditThreadDialog.value = null
                                } else {
                                    Toast.makeText(context, "Umbenennen fehlgeschlagen", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                ) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { showEditThreadDialog.value = null }) { Text("Abbrechen") } }
        )
    }
}

/**
 * The "VIP Content" tab: the feed (narrowed to the chosen category and the typed search, adult
 * content only for age-verified users), then further search hits from the server (content and
 * forum threads), then the discussions of the chosen category.
 */
@Composable
private fun VipContentTab(
    viewModel: MainViewModel,
    navController: NavController,
    vipFeed: List<CreatorContentResponse>,
    selectedCategory: String,
    is18Verified: Boolean,
    searchQuery: String,
    isSearchActive: Boolean,
    searchResults: com.pellavio.app.data.network.VipSearchResponse?,
    discussions: List<VipDiscussionResponse>,
    purchaseItem: MutableState<CreatorContentResponse?>,
    showCreatorProfile: MutableState<CreatorContentResponse?>,
    shareItem: MutableState<CreatorContentResponse?>,
    onOpenDiscussion: (VipDiscussionResponse) -> Unit,
    onCreateDiscussion: () -> Unit,
    onOpenThread: (VipThreadResponse) -> Unit,
) {
    // Matching is case-insensitive: the query is lowercased once here and each field is lowercased
    // before `contains`. A query "ANNA" matches a creator name "Anna" as well as a title
    // "Johanna".
    val q = searchQuery.trim().lowercase()
    // Hides items in the adult category, in any letter case, unless the user is age-verified. The
    // same rule filters the server's extra hits below.
    val allowed: (CreatorContentResponse) -> Boolean = { is18Verified || !it.category.equals(ADULT_CATEGORY, ignoreCase = true) }
    // All three conditions must hold. With category "Musik" and query "live", an item must be
    // allowed, be in "Musik" ignoring case, and have "live" in its title, description, creator
    // name or username. Null fields are skipped by `listOfNotNull`.
    val shownFeed = remember(vipFeed, selectedCategory, q, is18Verified) {
        vipFeed.filter { item ->
            allowed(item) &&
                (selectedCategory == ALL_CATEGORIES || item.category.equals(selectedCategory, ignoreCase = true)) &&
                (q.isEmpty() || listOfNotNull(item.title, item.description, item.creatorName, item.creatorUsername).any { it.lowercase().contains(q) })
        }
    }
    // Server hits are shown only when the search is open, the trimmed query has at least two
    // characters (the same threshold as the search effect) and a result has arrived. Until then,
    // only the local feed filter applies.
    val showSearch = isSearchActive && q.length >= 2 && searchResults != null
    // Server content and sparks are merged, anything already in the filtered feed or not allowed
    // is dropped, and duplicates by id are removed. If the feed shows ids 1 and 2, content returns
    // 2 and 3, and sparks return 3 and 4, then the extras are 3 and 4.
    val extraContent = remember(searchResults, shownFeed, showSearch) {
        if (!showSearch) emptyList() else {
            val shownIds = shownFeed.map { it.id }.toSet()
            (searchResults!!.content + searchResults.sparks).filter { it.id !in shownIds && allowed(it) }.distinctBy { it.id }
        }
    }
    // The `!!` holds because `showSearch` is true only when `searchResults` is non-null.
    val extraThreads = remember(searchResults, showSearch) {
        if (!showSearch) emptyList() else searchResults!!.threads.sortedWith(VipThreadActivityComparator2())
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // One empty-state line appears only when all three lists are empty. With a query it names
        // the trimmed query; otherwise it says the category has no content yet. The discussions
        // section below may still follow.
        if (shownFeed.isEmpty() && extraContent.isEmpty() && extraThreads.isEmpty()) {
            item {
                Text(
                    if (q.isNotEmpty()) "Keine Treffer für „${searchQuery.trim()}“." else "Noch keine Inhalte in dieser Kategorie.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 32.dp, horizontal = 8.dp)
                )
            }
        }
        // Feed rows have no keys, so they are tracked by position. Each row is built by
        // `VipFeedItemContent` from the list and the index.
        items(
            count = shownFeed.size,
            itemContent = { index -> VipFeedItemContent(shownFeed, viewModel, navController, purchaseItem, showCreatorProfile, shareItem)(this, index) }
        )
        if (extraContent.isNotEmpty()) {
            item { VipSectionHeader("Weitere Treffer") }
            items(
                count = extraContent.size,
                itemContent = { index -> VipFeedItemContent(extraContent, viewModel, navController, purchaseItem, showCreatorProfile, shareItem)(this, index) }
            )
        }
        if (extraThreads.isNotEmpty()) {
            item { VipSectionHeader("Forum-Threads") }
            // The "thread_" and "discussion_" prefixes keep keys unique within this one lazy list
            // even when a thread and a discussion share an id.
            items(extraThreads, key = { "thread_" + it.id }) { thread ->
                ListItem(
                    headlineContent = { Text(thread.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                    supportingContent = {
                        Text("${thread.authorName ?: "Unbekannt"} · ${thread.repliesCount} Antworten · ${formatVipTime(thread.lastReplyAt ?: thread.createdAt)}")
                    },
                    leadingContent = { Icon(Icons.Default.Forum, contentDescription = null) },
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onOpenThread(thread) }
                )
            }
        }
        // The discussions section exists only for a real category, because only then are
        // discussions loaded. It always shows the heading with the create button, then either the
        // empty note or the list.
        if (selectedCategory != ALL_CATEGORIES) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VipSectionHeader("Diskussionen · $selectedCategory", Modifier.weight(1f))
                    TextButton(onClick = onCreateDiscussion) {
                        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Neue Diskussion")
                    }
                }
            }
            if (discussions.isEmpty()) {
                item { Text("Noch keine Diskussionen.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 8.dp)) }
            }
            items(discussions, key = { "discussion_" + it.id }) { d ->
                ListItem(
                    headlineContent = { Text(d.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                    supportingContent = {
                        Text("${d.authorName ?: "Unbekannt"} · ${d.repliesCount} Antworten · ${d.likesCount} Likes")
                    },
                    leadingContent = { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null) },
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onOpenDiscussion(d) }
                )
            }
        }
    }
}

/**
 * A bold small-title heading above each section of the content tab. The caller's modifier (such as
 * a row weight) comes first, and the top and start padding are appended after it.
 */
@Composable
private fun VipSectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        modifier = modifier.padding(top = 8.dp, start = 4.dp)
    )
}

/**
 * One item of the VIP feed: the creator (tap: profile), preview, title, description, category,
 * likes and price, and the actions open/unlock, write to the creator and share.
 */
@Composable
internal fun VipFeedCard(
    item: CreatorContentResponse,
    onPurchase: () -> Unit,
    onMessage: () -> Unit,
    onShowProfile: () -> Unit,
    onShareClick: () -> Unit,
) {
    // Price and lock are separate: `isPaid` drives the price label, while `isLocked` drives the
    // overlay and the button text. A paid item the server reports as unlocked shows its price but
    // the button says "Öffnen".
    val isPaid = item.styxCost > 0
    val isLocked = item.isLocked
    // A tap anywhere on the card does the same as the main button. The header row below has its
    // own click handler, which takes taps inside it for the profile.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPurchase)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onShowProfile)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    // Without a picture, the avatar shows the first letter, uppercased, of the
                    // name, then the username, else "?". A creator named "mia" shows "M".
                    if (item.creatorProfileImageUrl != null) {
                        AsyncImage(model = item.creatorProfileImageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Text((item.creatorName ?: item.creatorUsername ?: "?").take(1).uppercase(), fontWeight = FontWeight.Bold)
                    }
                }
                // The online dot is drawn after the avatar in the outer `Box`, so it overlaps the
                // avatar's bottom-right edge.
                if (item.isCreatorOnline) {
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .size(11.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF4CAF50))
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(item.creatorName ?: item.creatorUsername ?: "Creator", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Prefers the username and falls back to `creatorFakeNumber`. The "@" line is
                // skipped when both are null or blank.
                val handle = item.creatorUsername ?: item.creatorFakeNumber
                if (!handle.isNullOrBlank()) Text("@$handle", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
            }
            if (item.isLive) {
                Text(
                    "LIVE",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFFE53935))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        // The first available picture wins: the preview image, then the first spark image, then
        // `mediaUrl`, but only when `mediaType` is exactly "image". A video item with neither of
        // the first two shows no preview.
        val preview = item.previewImageUrl ?: item.sparkImageUrls?.firstOrNull() ?: item.mediaUrl?.takeIf { item.mediaType == "image" }
        if (preview != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
            ) {
                AsyncImage(model = preview, contentDescription = item.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The dark lock overlay exists only inside the preview box, so a locked item
                // without a preview shows its lock state only through the button text.
                if (isLocked) {
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Lock, contentDescription = "Gesperrt", tint = Color.White, modifier = Modifier.size(36.dp))
                    }
                }
            }
        }
        Column(Modifier.padding(12.dp)) {
            item.title?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            item.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                item.category?.takeIf { it.isNotBlank() }?.let { AssistChip(onClick = {}, label = { Text(it, fontSize = 12.sp) }) }
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Default.Favorite, contentDescription = null, tint = Color(0xFFE91E63), modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(2.dp))
                Text("${item.likesCount}", fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // A cost of 0 or less counts as free. A cost of 50 shows "50 Styx" in the tertiary
                // color.
                Text(
                    if (isPaid) "${item.styxCost} Styx" else "Kostenlos",
                    fontWeight = FontWeight.SemiBold,
                    color = if (isPaid) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onPurchase, modifier = Modifier.weight(1f)) {
                    // `maxLines = 1` keeps the full-width button one line tall even when the price
                    // text is long.
                    Text(if (isLocked) "Für ${item.styxCost} Styx freischalten" else "Öffnen", maxLines = 1)
                }
                IconButton(onClick = onMessage) { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "Creator schreiben") }
                IconButton(onClick = onShareClick) { Icon(Icons.Default.Share, contentDescription = "Teilen") }
            }
        }
    }
}

/**
 * Opens a feed item: unlocked paid items (not locked by the server) and the user's own go
 * straight to the content view; the rest goes through [ContentItemClick] (sparks to the Sparks
 * feed, free items to the content view, locked paid items ask for the purchase ([purchaseItem])).
 */
internal class CreatorPurchaseAction(
    private val item: CreatorContentResponse,
    private val viewModel: MainViewModel,
    private val navController: NavController,
    private val purchaseItem: MutableState<CreatorContentResponse?>,
) : () -> Unit {
    override fun invoke() {
        // An item counts as the user's own when the user id matches either the item's account id
        // or its creator id. With no logged-in user, nothing counts as own.
        val myId = viewModel.currentUser.value?.userId
        val isOwn = myId != null && (myId == item.accountId || myId == item.creatorId)
        // Paid items go straight to the content view when the server has not locked them or when
        // they are the user's own. Free items and locked paid items go through `ContentItemClick`.
        if (item.styxCost > 0 && (!item.isLocked || isOwn)) navController.navigate("content_view/${item.id}")
        else ContentItemClick(item, viewModel, navController, purchaseItem)()
    }
}

/**
 * Writes to the item's creator: opens the chat when the creator is a contact already, otherwise
 * sends a contact request to the creator's number.
 */
internal class CreatorMessageAction(
    private val viewModel: MainViewModel,
    private val item: CreatorContentResponse,
) : () -> Unit {
    override fun invoke() {
        // Runs in `viewModelScope` because the contact lookup is a suspend database call and
        // should finish even if the card leaves the screen.
        viewModel.viewModelScope.launch {
            // Looks the creator up under `accountId`, or `creatorId` when that is null. A blank id
            // skips the lookup, leaving `contact` null.
            val contact = (item.accountId ?: item.creatorId).takeIf { it.isNotBlank() }?.let { viewModel.contactDao.getContactById(it) }
            when {
                // The deep link opens the chat the same way a notification does.
                contact != null -> viewModel.setPendingDeepLink(contact.userId, "chat")
                // A contact request needs the creator's number. With neither a stored contact nor
                // a number, only a status message is set.
                !item.creatorFakeNumber.isNullOrBlank() -> viewModel.addContact(item.creatorFakeNumber)
                else -> viewModel._statusMessage.value = "Dieser Creator kann nicht angeschrieben werden"
            }
        }
    }
}

/** Asks before [item] is unlocked for its price; [onConfirm] buys and calls back when done. */
@Composable
private fun VipPurchaseDialog(
    item: CreatorContentResponse,
    balance: Int,
    onDismiss: () -> Unit,
    onConfirm: (onFinished: () -> Unit) -> Unit,
) {
    // Set on confirm and cleared only through `onFinished`, so the buttons and outside dismissal
    // stay blocked for the whole purchase.
    var isPurchasing by remember { mutableStateOf(false) }
    // Only the color of the balance line depends on this: with a balance of 30 and a price of 50
    // it turns the error color.
    val enough = balance >= item.styxCost
    AlertDialog(
        onDismissRequest = { if (!isPurchasing) onDismiss() },
        title = { Text("Inhalt freischalten") },
        text = {
            Column {
                Text("„${item.title ?: "Inhalt"}“ von ${item.creatorName ?: item.creatorUsername ?: "Creator"} kostet ${item.styxCost} Styx.")
                Spacer(Modifier.height(8.dp))
                Text(
                    "Dein Guthaben: $balance Styx",
                    color = if (enough) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error
                )
            }
        },
        confirmButton = {
            Button(
                enabled = !isPurchasing,
                onClick = {
                    isPurchasing = true
                    onConfirm { isPurchasing = false }
                }
            ) {
                if (isPurchasing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Für ${item.styxCost} Styx freischalten")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isPurchasing) { Text("Abbrechen") } }
    )
}

/** The creator of a feed item: name, subscribe button, link to the full profile, and their posts in the feed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VipCreatorProfileSheet(
    creatorItem: CreatorContentResponse,
    creatorPosts: List<CreatorContentResponse>,
    viewModel: MainViewModel,
    onNavigateToSparksProfile: (String) -> Unit,
    onNavigateToContent: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the creator, so opening another creator's sheet resets the subscription flag, the
    // busy flag and the feedback text instead of carrying them over.
    val isAlreadySubscribed = remember(creatorItem.creatorId) { mutableStateOf(false) }
    // Starts as not subscribed and is updated when the check's callback answers.
    LaunchedEffect(creatorItem.creatorId) { viewModel.checkSubscription(creatorItem.creatorId) { isAlreadySubscribed.value = it } }
    val isSubscribing = remember(creatorItem.creatorId) { mutableStateOf(false) }
    val feedbackMsg = remember(creatorItem.creatorId) { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                // The header's profile link closes the sheet before navigating, so the sheet is
                // gone when the profile screen appears.
                CreatorProfileHeaderItem(
                    { id -> onDismiss(); onNavigateToSparksProfile(id) },
                    creatorItem, viewModel, isAlreadySubscribed, isSubscribing, feedbackMsg
                )
            }
            item { CreatorPostsCountItem(creatorPosts) }
            // Keys are the post ids. The sheet's dismiss is handed to each row along with the
            // navigation callback.
            items(creatorPosts.size, key = { creatorPosts[it].id }) { i ->
                CreatorContentItemContent(creatorPosts, { post -> onNavigateToContent(post.id) }, onDismiss)(this, i)
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** Sends a feed item's in-app link to one of the contacts, or shares it with another app. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VipShareSheet(
    item: CreatorContentResponse,
    contacts: List<ContactEntity>,
    viewModel: MainViewModel,
    context: Context,
    onDismiss: () -> Unit,
) {
    // The in-app link sent to contacts and included in the text shared with other apps.
    val internalUrl = "lethe://content/${item.id}"
    // Case-insensitive order by display name, computed again only when the contact list changes.
    val sorted = remember(contacts) { contacts.sortedBy { it.displayName.lowercase() } }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            "„${item.title ?: "Inhalt"}“ teilen",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // The shared text is the title and the link on separate lines. A blank or missing title
        // leaves only the link. The sheet is dismissed right after the chooser starts.
        OutlinedButton(
            onClick = {
                val text = listOfNotNull(item.title?.takeIf { it.isNotBlank() }, internalUrl).joinToString("\n")
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Teilen"))
                onDismiss()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Mit anderer App teilen")
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // The note appears above the lazy list, which then has only the bottom spacer.
        if (sorted.isEmpty()) {
            Text("Noch keine Kontakte.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // Each row sends the link to that contact through `VipShareSendAction`, which also
            // receives the dismiss callback.
            items(
                count = sorted.size,
                key = VipShareSheetKey({ (it as ContactEntity).userId }, sorted),
                contentType = VipShareSheetContentType(VipShareSheetNullKey, sorted),
                itemContent = { index ->
                    val contact = sorted[index]
                    ListItem(
                        headlineContent = { Text(contact.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        leadingContent = {
                            Box(
                                Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.secondaryContainer),
                                contentAlignment = Alignment.Center
                            ) {
                                if (contact.profileImageUrl != null) {
                                    AsyncImage(model = contact.profileImageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                } else {
                                    Text(contact.displayName.take(1).uppercase())
                                }
                            }
                        },
                        trailingContent = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Senden") },
                        modifier = Modifier.clickable(onClick = VipShareSendAction(viewModel, contact, internalUrl, context, onDismiss))
                    )
                }
            )
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** An open discussion: its text and likes, the replies, and the field for a new reply. */
@Composable
private fun VipDiscussionView(
    discussion: VipDiscussionResponse,
    replies: List<VipDiscussionReplyResponse>,
    onBack: () -> Unit,
    onLike: () -> Unit,
    onReply: (String, (Boolean) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the discussion id, so a draft is dropped when another discussion opens. `sending`
    // is not keyed and belongs to this view's lifetime.
    var input by remember(discussion.id) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
    ) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
            Text(discussion.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text(
                    "${discussion.authorName ?: "Unbekannt"} · ${formatVipTime(discussion.createdAt)}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(6.dp))
                Text(discussion.content)
                Row(
                    Modifier
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onLike)
                        .padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (discussion.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "Gefällt mir",
                        tint = if (discussion.liked) Color(0xFFE91E63) else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("${discussion.likesCount}", fontSize = 13.sp)
                    Spacer(Modifier.width(16.dp))
                    Text("${discussion.repliesCount} Antworten", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                HorizontalDivider(Modifier.padding(top = 8.dp))
            }
            // Replies without an id are keyed by their hash code, so lazy-list keys stay usable.
            // Two identical id-less replies would still share a key.
            items(replies, key = { it.id.ifEmpty { it.hashCode().toString() } }) { reply ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(10.dp)
                ) {
                    Text(
                        "${reply.authorName ?: "Unbekannt"} · ${formatVipTime(reply.createdAt)}",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(reply.content, fontSize = 14.sp)
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text grows to at most four lines before it scrolls.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text("Antworten …") },
                modifier = Modifier.weight(1f),
                maxLines = 4
            )
            // Sends the trimmed text. The field is cleared only on success; a failure keeps the
            // text for another try and shows a toast.
            IconButton(
                enabled = input.isNotBlank() && !sending,
                onClick = {
                    sending = true
                    onReply(input.trim()) { ok ->
                        sending = false
                        if (ok) input = "" else Toast.makeText(context, "Antwort konnte nicht gesendet werden", Toast.LENGTH_SHORT).show()
                    }
                }
            ) {
                if (sending) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Senden")
            }
        }
    }
}

/** Starts a discussion in [category]. */
@Composable
private fun VipCreateDiscussionDialog(
    category: String,
    onDismiss: () -> Unit,
    onCreate: (String, String, (Boolean) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Outside dismissal and the cancel button are blocked while saving. The dialog closes itself
    // only when creation reports success.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Neue Diskussion · $category") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // `take` also caps pasted text, so a 250-character paste keeps its first 200
                // characters.
                OutlinedTextField(value = title, onValueChange = { title = it.take(200) }, label = { Text("Titel") }, singleLine = true)
                // Capped at 5000 characters. Both title and content must be non-blank to enable
                // creation, and both are trimmed on send.
                OutlinedTextField(value = content, onValueChange = { content = it.take(5000) }, label = { Text("Worum geht es?") }, minLines = 3, maxLines = 8)
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && content.isNotBlank() && !saving,
                onClick = {
                    saving = true
                    onCreate(title.trim(), content.trim()) { ok ->
                        saving = false
                        if (ok) onDismiss() else Toast.makeText(context, "Diskussion konnte nicht erstellt werden", Toast.LENGTH_SHORT).show()
                    }
                }
            ) { Text("Erstellen") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("Abbrechen") } }
    )
}

/**
 * Starts a thread: a title, an optional first post, links (one per line) and pictures or videos,
 * each of which becomes a post of its own.
 */
@Composable
private fun VipCreateThreadDialog(
    onDismiss: () -> Unit,
    onCreate: (String, String, List<String>, List<Uri>, (Boolean) -> Unit) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var links by remember { mutableStateOf("") }
    // A snapshot list, so the count and the clear button recompose as pictures are added or
    // removed.
    val media = remember { mutableStateListOf<Uri>() }
    var saving by remember { mutableStateOf(false) }
    // Each pick allows up to 10 items, and already chosen URIs are skipped. Repeated picks add up,
    // so the total can exceed 10.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        media.addAll(uris.filter { it !in media })
    }
    // Only the title is required. On confirm it is trimmed while the body is passed as typed. The
    // callback only resets `saving`; closing on success is left to the caller.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Neuer Thread") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = title, onValueChange = { title = it.take(200) }, label = { Text("Titel") }, singleLine = true)
                OutlinedTextField(value = body, onValueChange = { body = it.take(5000) }, label = { Text("Erster Beitrag (optional)") }, minLines = 2, maxLines = 6)
                OutlinedTextField(value = links, onValueChange = { links = it }, label = { Text("Links (einer je Zeile)") }, maxLines = 3)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }) {
                        Text("Bilder/Videos wählen")
                    }
                    if (media.isNotEmpty()) {
                        Text("${media.size} gewählt", fontSize = 13.sp)
                        IconButton(onClick = { media.clear() }) { Icon(Icons.Default.Close, contentDescription = "Auswahl leeren") }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && !saving,
                onClick = {
                    saving = true
                    val urls = links.lines().map { it.trim() }.filter { it.startsWith("http://") || it.startsWith("https://") }
                    onCreate(title.trim(), body, urls, media.toList()) { saving = false }
                }
            ) {
                if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Erstellen")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("Abbrechen") } }
    )
}

/** Fetches the replies of a discussion into the view model; errors keep the previous replies. */
private suspend fun loadDiscussionRepliesOf(viewModel: MainViewModel, discussionId: String) {
    try {
        // The call runs in the caller's coroutine, so cancelling the opening effect cancels the
        // request.
        val response = viewModel.apiService.getDiscussionReplies(discussionId)
        // A successful response with an empty body clears the replies. A non-successful response
        // leaves the previous replies untouched.
        if (response.isSuccessful) viewModel._vipDiscussionReplies.value = response.body() ?: emptyList()
    } catch (e: Exception) {
        // Errors are only logged, so a failed load never reaches the user.
        Timber.tag("VipScreen").e("Antworten laden fehlgeschlagen: ${e.message}")
    }
}
