package com.pellavio.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.VipCategoryResponse
import com.pellavio.app.data.network.VipThreadMessageResponse
import com.pellavio.app.data.network.VipThreadResponse
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

// ── Honeycomb layout ─────────────────────────────────────────────────────────

/** A pointy-top hexagon filling its bounds: width √3·r, height 2·r for a hexagon of radius r. */
internal val HexagonShape = GenericShape { size, _ ->
    val w = size.width
    val h = size.height
    moveTo(w / 2f, 0f)
    lineTo(w, h * 0.25f)
    lineTo(w, h * 0.75f)
    lineTo(w / 2f, h)
    lineTo(0f, h * 0.75f)
    lineTo(0f, h * 0.25f)
    close()
}

private val SQRT3 = sqrt(3f)

/**
 * Places its children as hexagons in a honeycomb: rows of as many cells as fit the width, every
 * second row one cell shorter and shifted by half a cell, rows overlapping by a quarter of a cell's
 * height. A short last row is centred. The cell is a hexagon of radius [cellRadius] (√3·r wide,
 * 2·r high); callers laying out tiles of one fixed size give that size as [hexHeight] or [spacing]
 * instead, which mean the same radius. Without any of them the largest child sets the cell.
 */
@Composable
internal fun HoneycombLayout(
    modifier: Modifier = Modifier,
    cellRadius: Dp = Dp.Unspecified,
    hexHeight: Dp = Dp.Unspecified,
    spacing: Dp = Dp.Unspecified,
    content: @Composable () -> Unit,
) {
    val radius = listOf(cellRadius, hexHeight, spacing).firstOrNull { it.isSpecified }
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val fixedW = radius?.let { (it.toPx() * SQRT3) }
        val fixedH = radius?.let { it.toPx() * 2f }
        val childConstraints = if (fixedW != null && fixedH != null) {
            Constraints(maxWidth = ceil(fixedW).toInt(), maxHeight = ceil(fixedH).toInt())
        } else Constraints()
        val placeables = measurables.map { it.measure(childConstraints) }
        if (placeables.isEmpty()) return@Layout layout(constraints.minWidth, constraints.minHeight) {}
        val cellW = fixedW ?: placeables.maxOf { it.width }.toFloat()
        val cellH = fixedH ?: placeables.maxOf { it.height }.toFloat()
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else (cellW * placeables.size).roundToInt()
        // A small tolerance keeps rounding from dropping the last cell of a row that fits exactly.
        val perRow = max(1, ((width + 0.5f) / cellW).toInt())
        val pitchY = cellH * 0.75f

        // Cells per row: full rows alternate with rows one cell shorter (when rows hold two or more).
        val rows = mutableListOf<Int>()
        var left = placeables.size
        while (left > 0) {
            val capacity = if (rows.size % 2 == 1 && perRow >= 2) perRow - 1 else perRow
            val take = minOf(capacity, left)
            rows += take
            left -= take
        }
        val gridStart = (width - perRow * cellW) / 2f
        val height = ((rows.size - 1) * pitchY + cellH).roundToInt()
            .coerceIn(constraints.minHeight, if (constraints.hasBoundedHeight) constraints.maxHeight else Int.MAX_VALUE)
        layout(width, height) {
            var index = 0
            rows.forEachIndexed { row, count ->
                val capacity = if (row % 2 == 1 && perRow >= 2) perRow - 1 else perRow
                val shift = (if (row % 2 == 1 && perRow >= 2) cellW / 2f else 0f) + (capacity - count) * cellW / 2f
                val y = row * pitchY
                repeat(count) { col ->
                    val p = placeables[index++]
                    val x = gridStart + shift + col * cellW
                    p.place((x + (cellW - p.width) / 2f).roundToInt(), (y + (cellH - p.height) / 2f).roundToInt())
                }
            }
        }
    }
}

/**
 * One category as a hexagon of radius [size]: its icon, name and how many subcategories or threads
 * it holds. Selected tiles are filled with the primary colour, subscribed ones get a border; the
 * bell at the bottom subscribes to or unsubscribes from the category's new threads.
 */
@Composable
internal fun HexCategoryTile(
    item: VipCategoryResponse,
    isSelected: Boolean,
    isSubscribed: Boolean,
    size: Dp,
    onClick: () -> Unit,
    onSubscribeClick: () -> Unit,
) {
    val fill = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer
    val onFill = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondaryContainer
    // Text scales with the tile: about 11 sp for the top row, 8 sp for the smallest tiles.
    val nameSize = (size.value / 6.2f).coerceIn(7f, 13f).sp
    Box(
        Modifier
            .width(size * SQRT3)
            .height(size * 2)
            .padding(2.dp)
            .clip(HexagonShape)
            .background(fill)
            .then(if (isSubscribed) Modifier.border(2.dp, MaterialTheme.colorScheme.tertiary, HexagonShape) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(horizontal = size * 0.22f)
        ) {
            item.icon?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = nameSize * 1.4f) }
            Text(
                item.name,
                color = onFill,
                fontSize = nameSize,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = nameSize * 1.1f
            )
            val count = when {
                item.childrenCount > 0 -> "${item.childrenCount} Bereiche"
                item.threadCount > 0 -> "${item.threadCount} Threads"
                else -> null
            }
            if (count != null) Text(count, color = onFill.copy(alpha = 0.75f), fontSize = nameSize * 0.8f, maxLines = 1)
            Icon(
                if (isSubscribed) Icons.Default.Notifications else Icons.Default.NotificationsNone,
                contentDescription = if (isSubscribed) "Abo beenden" else "Abonnieren",
                tint = if (isSubscribed) MaterialTheme.colorScheme.tertiary else onFill.copy(alpha = 0.7f),
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size((size.value / 3.6f).coerceIn(12f, 20f).dp)
                    .clip(CircleShape)
                    .clickable(onClick = onSubscribeClick)
            )
        }
    }
}

/** Level-1 categories first by their number of subcategories, else by their number of threads. */
internal class HoneycombDescendingComparator : Comparator<VipCategoryResponse> {
    override fun compare(a: VipCategoryResponse, b: VipCategoryResponse): Int =
        compareValues(
            if (b.childrenCount > 0) b.childrenCount else b.threadCount,
            if (a.childrenCount > 0) a.childrenCount else a.threadCount
        )
}

/** The level-1 tiles of the open root; only the one matching [expandedSubId] shows as selected. */
@Composable
internal fun HoneycombLayoutContent(
    sorted: List<VipCategoryResponse>,
    expandedSubId: String?,
    subscribedCategoryIds: Set<String>,
    onToggleSub: (String) -> Unit,
    onSubscribeCategory: (VipCategoryResponse) -> Unit,
) {
    HoneycombSubCategories(sorted, expandedSubId.orEmpty(), subscribedCategoryIds, onToggleSub, onSubscribeCategory)()
}

/** The level-2 stage below the open level-1 tile. */
@Composable
internal fun AnimatedVisibilityScope.HoneycombSubContent(
    childrenByParent: Map<String, List<VipCategoryResponse>>,
    expandedSubId: String?,
    threadsByCategory: Map<String, List<VipThreadResponse>>,
    subscribedCategoryIds: Set<String>,
    onSelectLeaf: (String) -> Unit,
    onSubscribeCategory: (VipCategoryResponse) -> Unit,
) {
    HoneycombDiskussionenListExpandedContent(
        childrenByParent, expandedSubId, threadsByCategory, subscribedCategoryIds, onSelectLeaf, onSubscribeCategory
    )(this)
}

/** The leaf tiles of a level-2 stage; a tap opens the leaf's threads. */
@Composable
internal fun HoneycombCategoryList(
    categories: List<VipCategoryResponse>,
    subscribedCategoryIds: Set<String>,
    onSelect: (String) -> Unit,
    onSubscribe: (VipCategoryResponse) -> Unit,
) {
    HoneycombLeafCategories(categories, subscribedCategoryIds, onSelect, onSubscribe)()
}

/** Label of the button that opens the threads of a category without subcategories. */
@Composable
internal fun RowScope.HoneycombThreadButtonLabel(threads: List<VipThreadResponse>) {
    with(ThreadsButtonContent(threads)) { invoke() }
}

/**
 * The forum's first page: the root categories as a honeycomb. Tapping a root opens its stage
 * (level 1) right below its group of tiles, tapping a level-1 tile opens level 2 below that, and a
 * leaf (or the thread button of a category without subcategories) opens its threads. While a
 * level-1 category is open, a new thread can be started in it.
 */
@Composable
internal fun HoneycombDiskussionenList(
    categories: List<VipCategoryResponse>,
    expandedRootId: String?,
    expandedSubId: String?,
    childrenByParent: Map<String, List<VipCategoryResponse>>,
    threadsByCategory: Map<String, List<VipThreadResponse>>,
    subscribedCategoryIds: Set<String>,
    onToggleRoot: (String) -> Unit,
    onToggleSub: (String) -> Unit,
    onSelectLeaf: (String) -> Unit,
    onCreateThread: (String) -> Unit,
    onSubscribeCategory: (VipCategoryResponse) -> Unit,
) {
    val roots = categories.filter { it.parentId == null }.sortedWith(ThreadCountDescendingComparator<VipCategoryResponse>())
    // Tiles come in groups of five (a row of three and a shifted row of two); the open root's stage
    // follows the group that holds it, and the remaining groups follow the stage.
    val openIndex = roots.indexOfFirst { it.id == expandedRootId }
    val splitAt = if (openIndex < 0) roots.size else minOf(roots.size, (openIndex / 5 + 1) * 5)
    val topItems = roots.take(splitAt)
    val bottomItems = roots.drop(splitAt)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 12.dp)
    ) {
        Text(
            "Wähle einen Bereich",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )
        if (roots.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                Text("Noch keine Bereiche vorhanden.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            with(HoneycombTopBoxContent(topItems, expandedRootId.orEmpty(), subscribedCategoryIds, onToggleRoot, onSubscribeCategory)) {
                invoke()
            }
        }
        AnimatedVisibility(
            visible = expandedRootId != null,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Column {
                HoneycombDiskussionenListAnimatedContent(
                    childrenByParent, expandedRootId, expandedSubId, subscribedCategoryIds,
                    onToggleSub, onSubscribeCategory, threadsByCategory, onSelectLeaf
                )(this@AnimatedVisibility)
                val target = expandedSubId ?: expandedRootId
                val targetName = (childrenByParent[expandedRootId].orEmpty() + roots).firstOrNull { it.id == target }?.name
                if (target != null) {
                    TextButton(
                        onClick = { onCreateThread(target) },
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (targetName != null) "Neuer Thread in „$targetName“" else "Neuer Thread")
                    }
                }
            }
        }
        if (bottomItems.isNotEmpty()) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val radius = maxWidth / (3 * SQRT3)
                HoneycombLayout(modifier = Modifier.fillMaxWidth(), cellRadius = radius) {
                    HoneycombCategoryLayoutItems(
                        bottomItems, expandedRootId, subscribedCategoryIds, radius.value, onToggleRoot, onSubscribeCategory
                    )()
                }
            }
        }
    }
}

// ── Threads ─────────────────────────────────────────────────────────────────

/**
 * The forum's second page: the threads of the chosen category as hexagons, most recently active
 * first. Own threads ([currentUserId] is the author) can be renamed or deleted after a long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ThreadHexGrid(
    threads: List<VipThreadResponse>,
    currentUserId: String,
    onOpenThread: (VipThreadResponse) -> Unit,
    onBack: () -> Unit,
    onCreateThread: () -> Unit,
    onDeleteThread: (VipThreadResponse) -> Unit,
    onEditThread: (VipThreadResponse) -> Unit,
) {
    val sorted = remember(threads) { threads.sortedWith(VipThreadActivityComparator3()) }
    var menuFor by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf<VipThreadResponse?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
            Text("Threads (${threads.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            FilledTonalButton(onClick = onCreateThread, contentPadding = PaddingValues(horizontal = 12.dp)) {
                Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Neuer Thread")
            }
        }
        if (sorted.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Noch keine Threads – starte den ersten!",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(24.dp)
                )
            }
            return@Column
        }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            val radius = maxWidth / (3 * SQRT3)
            HoneycombLayout(modifier = Modifier.fillMaxWidth(), cellRadius = radius) {
                sorted.forEach { thread ->
                    val isOwn = thread.authorId.isNotEmpty() && thread.authorId == currentUserId
                    Box {
                        Box(
                            Modifier
                                .width(radius * SQRT3)
                                .height(radius * 2)
                                .padding(2.dp)
                                .clip(HexagonShape)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .combinedClickable(
                                    onClick = { onOpenThread(thread) },
                                    onLongClick = { if (isOwn) menuFor = thread.id }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            thread.firstImageUrl?.let { url ->
                                AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
                            }
                            val onTile = if (thread.firstImageUrl != null) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = Modifier.padding(horizontal = radius * 0.22f)
                            ) {
                                Text(
                                    thread.title,
                                    color = onTile,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                    lineHeight = 13.sp
                                )
                                Text(
                                    if (thread.repliesCount == 1) "1 Antwort" else "${thread.repliesCount} Antworten",
                                    color = onTile.copy(alpha = 0.8f),
                                    fontSize = 9.sp
                                )
                            }
                        }
                        DropdownMenu(expanded = menuFor == thread.id, onDismissRequest = { menuFor = null }) {
                            DropdownMenuItem(
                                text = { Text("Umbenennen") },
                                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                                onClick = { menuFor = null; onEditThread(thread) }
                            )
                            DropdownMenuItem(
                                text = { Text("Löschen") },
                                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                                onClick = { menuFor = null; confirmDelete = thread }
                            )
                        }
                    }
                }
            }
        }
    }

    confirmDelete?.let { thread ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Thread löschen?") },
            text = { Text("„${thread.title}“ und alle Beiträge darin werden gelöscht.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = null; onDeleteThread(thread) }) {
                    Text("Löschen", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Abbrechen") } }
        )
    }
}

/**
 * The forum's third page: the posts of [thread] in order, each with its author, text, media and
 * likes, and below them the field for a new post. A picture or video can be attached; [onSend]
 * gets it (or null) and its kind ("image", "video", or "text" without attachment).
 */
@Composable
internal fun VipThreadView(
    thread: VipThreadResponse,
    messages: List<VipThreadMessageResponse>,
    currentUserId: String,
    input: String,
    onInputChange: (String) -> Unit,
    onSend: (Uri?, String) -> Unit,
    onLike: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    var attachment by remember(thread.id) { mutableStateOf<Uri?>(null) }
    val attachmentIsVideo = attachment?.let { context.contentResolver.getType(it)?.startsWith("video") == true } == true
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) attachment = uri
    }
    val listState = rememberLazyListState()
    // New posts scroll into view.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
            Column(Modifier.weight(1f)) {
                Text(thread.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    "von ${thread.authorName ?: "Unbekannt"}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (messages.isEmpty()) {
                item {
                    Text(
                        "Noch keine Beiträge. Schreib den ersten!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 24.dp)
                    )
                }
            }
            items(messages, key = { it.id }) { msg ->
                VipThreadPost(msg, isOwn = msg.authorId == currentUserId, onLike = { onLike(msg.id) })
            }
        }
        attachment?.let { uri ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black)) {
                    AsyncImage(model = uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    if (attachmentIsVideo) Icon(Icons.Default.PlayCircle, null, tint = Color.White, modifier = Modifier.align(Alignment.Center))
                }
                Spacer(Modifier.width(8.dp))
                Text(if (attachmentIsVideo) "Video angehängt" else "Bild angehängt", modifier = Modifier.weight(1f), fontSize = 13.sp)
                IconButton(onClick = { attachment = null }) { Icon(Icons.Default.Close, contentDescription = "Anhang entfernen") }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }) {
                Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Bild oder Video anhängen")
            }
            OutlinedTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(max = 140.dp),
                placeholder = { Text("Beitrag schreiben …") },
                maxLines = 5
            )
            IconButton(
                onClick = {
                    val uri = attachment
                    onSend(uri, if (uri == null) "text" else if (attachmentIsVideo) "video" else "image")
                    attachment = null
                },
                enabled = input.isNotBlank() || attachment != null
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Senden")
            }
        }
    }
}

/** One post: author and time, text, its picture, video or link, and the like button. */
@Composable
private fun VipThreadPost(msg: VipThreadMessageResponse, isOwn: Boolean, onLike: () -> Unit) {
    val context = LocalContext.current
    val open: (String, String) -> Unit = { url, type ->
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
    }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (isOwn) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondary),
                    contentAlignment = Alignment.Center
                ) {
                    if (msg.authorProfileImageUrl != null) {
                        AsyncImage(model = msg.authorProfileImageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Text((msg.authorName ?: "?").take(1).uppercase(), color = MaterialTheme.colorScheme.onSecondary, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text(msg.authorName ?: "Unbekannt", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(formatVipTime(msg.createdAt), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            val mediaUrl = msg.mediaUrl
            // A link post carries its URL as text as well; it is shown once, as the link.
            if (msg.content.isNotBlank() && !(msg.mediaType == "url" && msg.content == mediaUrl)) {
                Spacer(Modifier.height(6.dp))
                Text(msg.content, fontSize = 14.sp)
            }
            if (mediaUrl != null) {
                Spacer(Modifier.height(6.dp))
                when (msg.mediaType) {
                    "image" -> AsyncImage(
                        model = mediaUrl,
                        contentDescription = "Bild",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 280.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { open(mediaUrl, "image/*") },
                        contentScale = ContentScale.Crop
                    )
                    "video" -> Box(
                        Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black)
                            .clickable { open(mediaUrl, "video/*") },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.PlayCircle, contentDescription = "Video abspielen", tint = Color.White, modifier = Modifier.size(48.dp))
                    }
                    else -> Row(
                        Modifier.clickable { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {} },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            mediaUrl,
                            color = MaterialTheme.colorScheme.primary,
                            textDecoration = TextDecoration.Underline,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            Row(
                Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onLike)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (msg.isLikedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (msg.isLikedByMe) "Gefällt mir nicht mehr" else "Gefällt mir",
                    tint = if (msg.isLikedByMe) Color(0xFFE91E63) else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(16.dp)
                )
                if (msg.likesCount > 0) {
                    Spacer(Modifier.width(4.dp))
                    Text("${msg.likesCount}", fontSize = 12.sp)
                }
            }
        }
    }
}

private val VIP_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm")

/** A server time stamp (ISO 8601, with or without offset) as local "dd.MM.yy HH:mm"; empty for none. */
internal fun formatVipTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(VIP_TIME_FORMAT)
    } catch (_: Exception) {
        try {
            // Without an offset the server's time is UTC.
            LocalDateTime.parse(iso.substringBefore('Z').take(19)).atZone(ZoneId.of("UTC"))
                .withZoneSameInstant(ZoneId.systemDefault()).format(VIP_TIME_FORMAT)
        } catch (_: Exception) {
            iso.take(16).replace('T', ' ')
        }
    }
}
