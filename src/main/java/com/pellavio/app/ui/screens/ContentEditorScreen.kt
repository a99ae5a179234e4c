/*
 * Builds the creator editor screen: remembered state for both tabs, three pickers whose chosen
 * files are uploaded through the view model, and effects that load an existing document into the
 * form. A picked image becomes either the preview image or is inserted into the WebView editor.
 * Inserted images and videos go in by calling the page's insertImage or insertVideo with a
 * JSON-quoted address. The editor page and this screen share the document text through
 * currentHtml: ContentEditorJsBridge writes each reported change into it and returns it when the
 * page asks, while the fill effect pushes loaded text with setHtml. Share links are derived from
 * the id or the title on every recomposition. All state holders go to the screen content, which
 * uses the small composables further down.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadContentForEditing
import com.pellavio.app.ui.uploadContentImage
import com.pellavio.app.ui.uploadContentVideo
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Categories offered for documents and sparks. */
private val CONTENT_CATEGORIES = listOf(
    "Allgemein", "Kunst", "Musik", "Fotografie", "Lifestyle", "Gaming", "Bildung", "Comedy", "Sport", "Technik",
)

/** Base of the public addresses shown as share links. */
private const val CONTENT_LINK_BASE = "https://content.example"

/**
 * Editor for creator content: tab 0 writes a document (rich text in a WebView editor, preview
 * image, Styx price), tab 1 publishes a spark from a video. With [contentId] the document is
 * loaded and updated instead of created; then only the document tab is offered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentEditorScreen(
    viewModel: MainViewModel,
    navController: NavController,
    contentId: String? = null,
    initialTab: Int = 0,
) {
    // Decided once by whether an id was passed; it fixes the available tabs, the bar title and
    // whether the fill effect does anything.
    val isEdit = contentId != null
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    // In edit mode initialTab is ignored and the document tab is forced, since the spark tab is
    // not offered there.
    val selectedTab = remember { mutableIntStateOf(if (isEdit) 0 else initialTab) }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val categoryExpanded = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf(CONTENT_CATEGORIES.first()) }
    // Target of the next picked image: "preview" makes it the preview image, and any other value
    // inserts it into the editor text. It must be set before imageLauncher is launched.
    val pendingImageTarget = remember { mutableStateOf("editor") }
    val previewImageUrl = remember { mutableStateOf<String?>(null) }
    // Stays null until the editor WebView exists; every script call on it goes through a safe call
    // and is skipped while it is null.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Latest editor HTML, shared with ContentEditorJsBridge: the page writes every change here and
    // reads its starting text from here.
    val currentHtml = remember { mutableStateOf("") }
    val sparkCategoryExpanded = remember { mutableStateOf(false) }
    val sparkCategory = remember { mutableStateOf(CONTENT_CATEGORIES.first()) }
    val sparkVideoUrl = remember { mutableStateOf<String?>(null) }
    val sparkPreviewImageUrl = remember { mutableStateOf<String?>(null) }
    // Kept as typed text; an empty field means no price.
    val styxCost = remember { mutableStateOf("") }
    val saveError = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val isUploadingMedia = remember { mutableStateOf(false) }
    // Id of the spark created by the upload that starts when a video is picked.
    val uploadedSparkId = remember { mutableStateOf<String?>(null) }
    // Progress and thumbnail of a spark upload come from the view model, not from local state; the
    // progress indicator below hides itself while progress is negative.
    val sparkUploadProgress = viewModel.sparkUploadProgress.collectAsState()
    val sparkThumbnailUri = viewModel.sparkThumbnailUri.collectAsState()
    // Shared holder of loaded content; the reader screen loads into it too, so it may hold another
    // item than this one.
    val editorContent by viewModel.contentEditorContent.collectAsState()
    // Set after the first fill and never reset, so the form is filled at most once per screen.
    val filled = remember { mutableStateOf(false) }

    // Picked images go either into the editor at the cursor or become the preview image.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Read at pick time, so the result goes to the target chosen for this pick even if the
        // target changes while the upload runs.
        val target = pendingImageTarget.value
        isUploadingMedia.value = true
        scope.launch {
            // The address reaches insertImage as a JSON-quoted string literal, so quotes or
            // backslashes in it stay inside the string.
            viewModel.uploadContentImage(uri) { url ->
                isUploadingMedia.value = false
                when {
                    // A failed upload only sets the error text; neither the preview image nor the
                    // editor changes.
                    url == null -> saveError.value = "Bild-Upload fehlgeschlagen."
                    target == "preview" -> previewImageUrl.value = url
                    else -> webViewRef.value?.evaluateJavascript("insertImage(${JSONObject.quote(url)})", null)
                }
            }
        }
    }
    // Document videos always go into the editor text; unlike images they have no preview target.
    val contentVideoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        isUploadingMedia.value = true
        scope.launch {
            viewModel.uploadContentVideo(uri) { url ->
                isUploadingMedia.value = false
                if (url == null) saveError.value = "Video-Upload fehlgeschlagen."
                else webViewRef.value?.evaluateJavascript("insertVideo(${JSONObject.quote(url)})", null)
            }
        }
    }
    // A spark video is uploaded as soon as it is picked; saving then only sets its details.
    val sparkVideoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clears an earlier error so only this upload's outcome is shown.
        saveError.value = null
        // Title, category and description are taken as they stand when the video is picked. The
        // call is made directly rather than in scope, and isUploadingMedia is not set for it.
        viewModel.uploadSparkHls(
            uri = uri,
            title = title.value.trim(),
            category = sparkCategory.value,
            description = description.value.trim(),
        ) { spark, message ->
            if (spark != null) {
                uploadedSparkId.value = spark.id
                // Keeps the local picked address, not a server address.
                sparkVideoUrl.value = uri.toString()
            } else {
                // Falls back to a fixed text when the upload reports no message.
                saveError.value = message ?: "Video-Upload fehlgeschlagen."
            }
        }
    }

    // Keyed on the id, so loading runs once per id and not on each recomposition; creating a new
    // document loads nothing.
    LaunchedEffect(contentId) {
        if (contentId != null) viewModel.loadContentForEditing(contentId)
    }
    // The loaded document fills the form once; later reloads do not overwrite edits.
    LaunchedEffect(editorContent) {
        // Returns while nothing is loaded, when creating, after the first fill, or while the
        // holder still carries a different item, such as one opened earlier in the reader.
        val c = editorContent ?: return@LaunchedEffect
        if (!isEdit || filled.value || c.id != contentId) return@LaunchedEffect
        title.value = c.title ?: ""
        description.value = c.description ?: ""
        // A blank or missing category keeps the current choice, which starts as the first list
        // entry.
        c.category?.takeIf { it.isNotBlank() }?.let { category.value = it }
        // The stored address is passed through toAbsoluteUrl before it is kept for display.
        previewImageUrl.value = c.previewImageUrl?.let { viewModel.toAbsoluteUrl(it) }
        // Set before the direct hand-over below, so that a page which finishes loading later still
        // gets this text through the bridge's getHtml.
        currentHtml.value = c.contentHtml ?: ""
        // A price of 0 or less leaves the field empty, e.g. 0 gives "" and 25 gives "25".
        styxCost.value = if (c.styxCost > 0) c.styxCost.toString() else ""
        filled.value = true
        // The editor page may already be loaded; then the text is handed over directly.
        webViewRef.value?.evaluateJavascript("setHtml(${JSONObject.quote(currentHtml.value)})", null)
    }

    // Title to link slug: trimmed, lower-cased, each run of other characters turned into one
    // hyphen, edge hyphens removed, e.g. "  Mein Bild! 2 " becomes "mein-bild-2".
    val slug = title.value.trim().lowercase().replace(Regex("[^a-z0-9äöüß]+"), "-").trim('-')
    // An existing document links by its id; a new one by its slug, which follows the title as it
    // is typed.
    val linkId = contentId ?: slug
    val directLink = "$CONTENT_LINK_BASE/content/$linkId"
    // Embed snippet: an iframe of the embed address, full width and 480 high.
    val embedLink = "<iframe src=\"$CONTENT_LINK_BASE/embed/$linkId\" width=\"100%\" height=\"480\" frameborder=\"0\"></iframe>"

    // State goes down as MutableState holders rather than values, so writes made in the content
    // land in the state remembered here; a missing id is passed as an empty string.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEdit) "Beitrag bearbeiten" else "Neuer Beitrag") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
            )
        },
        content = ContentEditorScreenContent(
            selectedTab = selectedTab,
            isEdit = isEdit,
            navController = navController,
            title = title,
            description = description,
            categoryExpanded = categoryExpanded,
            category = category,
            pendingImageTarget = pendingImageTarget,
            imageLauncher = imageLauncher,
            contentVideoLauncher = contentVideoLauncher,
            previewImageUrl = previewImageUrl,
            webViewRef = webViewRef,
            currentHtml = currentHtml,
            sparkCategoryExpanded = sparkCategoryExpanded,
            sparkCategory = sparkCategory,
            sparkUploadProgress = sparkUploadProgress,
            sparkThumbnailUri = sparkThumbnailUri,
            sparkVideoUrl = sparkVideoUrl,
            styxCost = styxCost,
            saveError = saveError,
            viewModel = viewModel,
            sparkVideoLauncher = sparkVideoLauncher,
            contentId = contentId ?: "",
            isSaving = isSaving,
            isUploadingMedia = isUploadingMedia,
            uploadedSparkId = uploadedSparkId,
            directLink = directLink,
            embedLink = embedLink,
            clipboardManager = clipboardManager,
            sparkPreviewImageUrl = sparkPreviewImageUrl,
        ),
    )
}

/** Document and spark tabs; editing an existing document offers the document tab only. */
@Composable
internal fun ContentEditorTabs(isEdit: Boolean, selectedTab: MutableIntState) {
    Tab(
        selected = selectedTab.intValue == 0,
        onClick = { selectedTab.intValue = 0 },
        text = { Text("Dokument") },
    )
    // Without this tab nothing can set index 1, so edit mode stays on the document tab.
    if (!isEdit) {
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = { selectedTab.intValue = 1 },
            text = { Text("Spark") },
        )
    }
}

/**
 * The document and spark category fields share one dropdown, each with its own value and
 * open-state pair, so the two choices stay independent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ContentEditorCategoryItems(
    category: MutableState<String>,
    categoryExpanded: MutableState<Boolean>,
) {
    ContentEditorCategoryDropdown(category, categoryExpanded)
}

/**
 * Same dropdown, bound to the spark's category and open state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ContentEditorSparkCategoryItems(
    sparkCategory: MutableState<String>,
    sparkCategoryExpanded: MutableState<Boolean>,
) {
    ContentEditorCategoryDropdown(sparkCategory, sparkCategoryExpanded)
}

/** Read-only category field that opens the category menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ContentEditorCategoryDropdown(
    category: MutableState<String>,
    expanded: MutableState<Boolean>,
) {
    // Read-only with an empty change handler, so the value changes only through the menu items;
    // the PrimaryNotEditable anchor makes a tap on the field open the menu.
    OutlinedTextField(
        value = category.value,
        onValueChange = {},
        readOnly = true,
        label = { Text("Kategorie") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
    )
    // Dismissing, for example by tapping outside, only closes the menu and keeps the current
    // choice.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Offers each entry of CONTENT_CATEGORIES; a loaded category missing from the list is
        // shown in the field but cannot be picked again once changed.
        CONTENT_CATEGORIES.forEach { c ->
            DropdownMenuItem(
                text = { Text(c) },
                onClick = {
                    category.value = c
                    expanded.value = false
                },
            )
        }
    }
}

/**
 * Icon, a 6 dp gap and a label; the icon has no description because the text already names the
 * action.
 */
@Composable
internal fun ContentEditorInsertImageContent() {
    Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Bild einfügen")
}

@Composable
internal fun ContentEditorInsertVideoContent() {
    Icon(Icons.Default.VideoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Video einfügen")
}

/**
 * The label changes from choosing to changing once a preview image address is set.
 */
@Composable
internal fun ContentEditorPreviewButtonContent(previewImageUrl: String?) {
    Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (previewImageUrl == null) "Vorschaubild wählen" else "Vorschaubild ändern")
}

/**
 * The label changes once a spark video has been picked.
 */
@Composable
internal fun ContentEditorVideoButtonContent(sparkVideoUrl: String?) {
    Icon(Icons.Default.VideoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (sparkVideoUrl == null) "Video wählen" else "Anderes Video wählen")
}

@Composable
internal fun ContentEditorSaveButtonContent(isSaving: Boolean, selectedTab: Int) {
    // While saving, a small spinner in the onPrimary colour replaces the label.
    if (isSaving) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
    } else {
        // Tab 1 publishes the spark; any other tab saves the document.
        Text(if (selectedTab == 1) "Spark veröffentlichen" else "Speichern")
    }
}

/** A share link with its copy button. */
@Composable
internal fun EditorLinkRow(label: String, url: String, onCopy: (String) -> Unit) {
    // The text column takes the remaining width so the copy button stays at the end; the shown
    // address is cut after two lines, but the copy callback receives the full url.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(url, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = { onCopy(url) }) {
            Icon(Icons.Default.ContentCopy, contentDescription = "Kopieren")
        }
    }
}

/**
 * Spark upload progress: the video's thumbnail with a bar. Nothing is shown while no upload
 * runs (progress below 0).
 */
@Composable
internal fun UploadProgressIndicator(progress: Float, thumbnailUri: Uri?, modifier: Modifier = Modifier) {
    // Negative progress hides the whole indicator; values above 1 are clamped for both the text
    // and the bar.
    if (progress < 0f) return
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.7f))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail and its spacer appear only when a thumbnail is known.
        if (thumbnailUri != null) {
            AsyncImage(
                model = thumbnailUri,
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.width(120.dp)) {
            // Percent is truncated after clamping, e.g. 0.437 shows "43 %" and 1.3 shows "100 %".
            Text("Spark wird hochgeladen… ${(progress.coerceIn(0f, 1f) * 100).toInt()} %", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(4.dp))
            Box(Modifier.padding(top = 4.dp)) {
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Bridge of the editor page (window.Android). The page reports every change of its HTML and asks
 * for the starting HTML when it has loaded. Calls arrive on the WebView's bridge thread and are
 * moved to the main thread before they touch the state.
 */
internal class ContentEditorJsBridge(private val currentHtml: MutableState<String>) {
    /**
     * Handler on the main looper, used to move bridge calls onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onContentChanged(html: String) {
        // Posted rather than set directly, so each update lands on the main thread in the order
        // the page reported it.
        main.post { currentHtml.value = html }
    }

    /**
     * Answers on the bridge thread because the page receives the text as the call's return value;
     * it returns whatever currentHtml holds at that moment.
     */
    @JavascriptInterface
    fun getHtml(): String = currentHtml.value
}

/** Keeps the editor page in place: links inside the edited text are not followed. */
internal class ContentEditorWebViewClient : WebViewClient() {
    /**
     * Returning true cancels the navigation, so any address without the file scheme, and a null
     * request, is not loaded and the page stays; file addresses load inside the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        request?.url?.scheme != "file"
}
