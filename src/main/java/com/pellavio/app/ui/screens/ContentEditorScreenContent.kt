/*
 * Builds the content editor screen body as a composable lambda that takes padding, with two tabs:
 * index 0 edits a rich-text document, and index 1 attaches a Spark video. All state is hoisted, so
 * the caller owns every MutableState and launcher, and this code only reads them and writes user
 * input back. Inside the WebView, a JavaScript bridge holds currentHtml, which the save reads as
 * the document body. The Save button branches on isEdit and then on the tab, calling
 * updateContent, updateSpark, createSpark or createContentDocument. Each callback clears isSaving
 * and either pops the back stack or sets saveError.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel

/**
 * Returns the UI as a lambda rather than composing it directly, so the caller can hand it to any
 * slot that supplies PaddingValues. The parameters are captured by the closure and read again on
 * every recomposition. The opt-in is needed because ExposedDropdownMenuBox is an experimental
 * Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContentEditorScreenContent(
    selectedTab: MutableIntState,
    isEdit: Boolean,
    navController: NavController,
    title: MutableState<String>,
    description: MutableState<String>,
    categoryExpanded: MutableState<Boolean>,
    category: MutableState<String>,
    pendingImageTarget: MutableState<String>,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    contentVideoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    previewImageUrl: MutableState<String?>,
    webViewRef: MutableState<WebView?>,
    currentHtml: MutableState<String>,
    sparkCategoryExpanded: MutableState<Boolean>,
    sparkCategory: MutableState<String>,
    sparkUploadProgress: State<Float>,
    sparkThumbnailUri: State<Uri?>,
    sparkVideoUrl: MutableState<String?>,
    styxCost: MutableState<String>,
    saveError: MutableState<String?>,
    viewModel: MainViewModel,
    sparkVideoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    contentId: String,
    isSaving: MutableState<Boolean>,
    isUploadingMedia: MutableState<Boolean>,
    uploadedSparkId: MutableState<String?>,
    directLink: String,
    embedLink: String,
    clipboardManager: ClipboardManager,
    sparkPreviewImageUrl: MutableState<String?>,
): @Composable (PaddingValues) -> Unit = { innerPadding ->
            Box(Modifier.fillMaxSize().padding(innerPadding)) {
                // The outer Box lets UploadProgressIndicator float over this column at the top
                // start, while the column stacks the tab row above the scrolling form.
                Column(Modifier.fillMaxSize()) {
                    // Tabs
                    TabRow(selectedTabIndex = selectedTab.intValue) {
                        // ContentEditorTabs gets the MutableIntState itself, so tab clicks can
                        // write the index back; every section below checks intValue against 0 or
                        // 1.
                        ContentEditorTabs(
                            isEdit = isEdit,
                            selectedTab = selectedTab,
                        )
                    }

                    // One scrolling column holds the sections of both tabs, each guarded by a
                    // selectedTab check, so the on-screen order is the source order: editor
                    // fields, Spark section, price, progress, error, then Save.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // ── Editor Tab ──
                        if (selectedTab.intValue == 0) {
                            // Title and description are shown only on tab 0, but the Spark save
                            // also sends them. Save stays disabled while the title is blank, so a
                            // Spark can only be saved after a title has been typed on the Editor
                            // tab.
                            OutlinedTextField(
                                value = title.value,
                                onValueChange = { title.value = it },
                                label = { Text(stringResource(R.string.content_editor_title_label)) },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                            )
                            // The field grows from 5 to 10 visible lines; its text is trimmed only
                            // when it is saved, not while it is typed.
                            OutlinedTextField(
                                value = description.value,
                                onValueChange = { description.value = it },
                                label = { Text(stringResource(R.string.content_editor_description_label)) },
                                modifier = Modifier.fillMaxWidth(),
                                minLines = 5,
                                maxLines = 10,
                            )
                        }

                        // Category (Editor tab)
                        if (selectedTab.intValue == 0) {
                            // The open flag lives in categoryExpanded. ContentEditorCategoryItems
                            // gets both the flag and the category state, so the menu items can
                            // record the choice and the open state.
                            ExposedDropdownMenuBox(
                                expanded = categoryExpanded.value,
                                onExpandedChange = { categoryExpanded.value = it }
                            ) {
                                ContentEditorCategoryItems(
                                    category = category,
                                    categoryExpanded = categoryExpanded,
                                )
                            }

                            // WYSIWYG Editor with media insertion buttons
                            Text(stringResource(R.string.content_editor_content_label), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)

                            // Media insert toolbar
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // imageLauncher is shared with the preview-image button, so the
                                // target is written before launch. Its value ("editor" here,
                                // "preview" below) is what the caller's result handler has to go
                                // on, because the picked Uri arrives later and asynchronously.
                                OutlinedButton(
                                    onClick = {
                                        pendingImageTarget.value = "editor"
                                        imageLauncher.launch("image/*")
                                    },
                                    modifier = Modifier.weight(1f)
                                ) {
                                    ContentEditorInsertImageContent()
                                }
                                // Videos for the editor use their own launcher, so no target flag
                                // is needed here.
                                OutlinedButton(
                                    onClick = { contentVideoLauncher.launch("video/*") },
                                    modifier = Modifier.weight(1f)
                                ) {
                                    ContentEditorInsertVideoContent()
                                }
                            }

                            // WebView-based rich editor
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 320.dp, max = 600.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFF0F1E35))
                            ) {
                                // The factory runs only when the view is first created, while
                                // update runs on each recomposition and stores the current WebView
                                // again, so webViewRef keeps pointing at the live instance.
                                AndroidView(
                                    factory = { ctx ->
                                        WebView(ctx).apply {
                                            // The bundled editor page needs JavaScript both for
                                            // editing and to call the bridge; DOM storage is
                                            // enabled for the page's scripts as well.
                                            settings.javaScriptEnabled = true
                                            settings.domStorageEnabled = true
                                            // Nested scrolling is turned off so the WebView's own
                                            // scrolling does not pass into the surrounding scroll
                                            // column.
                                            isNestedScrollingEnabled = false
                                            // The page sees the bridge as the global object
                                            // "Android". The bridge is given currentHtml, the
                                            // state that both save paths send as richTextHtml.
                                            addJavascriptInterface(ContentEditorJsBridge(currentHtml), "Android")
                                            webViewClient = ContentEditorWebViewClient()
                                            // Let the WebView take focus so the editor can receive input
                                            isFocusableInTouchMode = true
                                            // Without focusability in touch mode, taps would not
                                            // give the WebView focus, and the soft keyboard would
                                            // not type into the editor.
                                            isFocusable = true
                                            // Keep the scrolling parent from intercepting editor gestures
                                            setOnTouchListener { v, _ ->
                                                v.parent?.requestDisallowInterceptTouchEvent(true)
                                                // Returning false leaves the touch to the WebView
                                                // itself. The listener only asks the parent chain
                                                // not to intercept, so the verticalScroll column
                                                // does not steal drags inside the editor.
                                                false
                                            }
                                            // Loads the editor page from the app's assets; the
                                            // page is what calls the "Android" bridge.
                                            loadUrl("file:///android_asset/editor.html")
                                            // Publishes the instance so code outside this lambda
                                            // can reach the WebView; update re-stores it after
                                            // recompositions.
                                            webViewRef.value = this
                                        }
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    update = { webViewRef.value = it },
                                )
                            }

                            // Preview image
                            Text(stringResource(R.string.content_editor_preview_image_label), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                            // The thumbnail appears only once a preview URL exists, while the pick
                            // button below is always shown.
                            if (previewImageUrl.value != null) {
                                AsyncImage(
                                    model = previewImageUrl.value,
                                    contentDescription = stringResource(R.string.content_editor_preview_image_cd),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(140.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            // Marks the shared image launcher's result for the preview image
                            // instead of the editor body; this matters because the Editor-tab
                            // create refuses to save without a preview.
                            OutlinedButton(
                                onClick = {
                                    pendingImageTarget.value = "preview"
                                    imageLauncher.launch("image/*")
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The button label changes depending on whether a preview image
                                // has been set.
                                ContentEditorPreviewButtonContent(
                                    previewImageUrl = previewImageUrl.value,
                                )
                            }

                            // ── Share Links ───────────────────────────
                            if (title.value.isNotBlank()) {
                                // The share links appear only once the title is non-blank.
                                // directLink and embedLink arrive as ready-made strings from the
                                // caller.
                                HorizontalDivider()
                                Text(
                                    stringResource(R.string.content_editor_links_label),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // onCopy gets the URL string back from the row and puts it on the
                                // system clipboard as an AnnotatedString.
                                EditorLinkRow(
                                    label = stringResource(R.string.content_editor_direct_link),
                                    url = directLink,
                                    onCopy = { clipboardManager.setText(AnnotatedString(it)) },
                                )
                                EditorLinkRow(
                                    label = stringResource(R.string.content_editor_embed_link),
                                    url = embedLink,
                                    onCopy = { clipboardManager.setText(AnnotatedString(it)) },
                                )
                                HorizontalDivider()
                            }
                        }

                        // ── Spark Tab ──
                        if (selectedTab.intValue == 1) {
                            // Category dropdown at the top of Spark tab (same as Editor)
                            ExposedDropdownMenuBox(
                                expanded = sparkCategoryExpanded.value,
                                onExpandedChange = { sparkCategoryExpanded.value = it }
                            ) {
                                // The Spark tab keeps its own category and open flag, separate
                                // from the document's category, and only sparkCategory is sent
                                // when a Spark is saved.
                                ContentEditorSparkCategoryItems(
                                    sparkCategory = sparkCategory,
                                    sparkCategoryExpanded = sparkCategoryExpanded,
                                )
                            }

                            // Video upload
                            Text(stringResource(R.string.content_editor_video_label), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                            // A non-null sparkVideoUrl shows only a static "uploaded" panel; the
                            // video itself is not played here.
                            if (sparkVideoUrl.value != null) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(120.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color(0xFF1A1A2E)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(stringResource(R.string.content_editor_video_uploaded), color = Color.White, fontWeight = FontWeight.Bold)
                                }
                            }
                            // Any negative sparkUploadProgress counts as no upload running. For
                            // example, -1 enables this button, while 0.0 or 0.5 disables it, and
                            // the Save button applies the same rule.
                            OutlinedButton(
                                onClick = { sparkVideoLauncher.launch("video/*") },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = sparkUploadProgress.value < 0
                            ) {
                                // The label depends on whether a Spark video URL is already set.
                                ContentEditorVideoButtonContent(
                                    sparkVideoUrl = sparkVideoUrl.value,
                                )
                            }

                        }

                        // ── STYX Price (Editor tab only) ──
                        if (selectedTab.intValue == 0) {
                            // Every non-digit is dropped, so "12a3" becomes "123" and minus signs
                            // or decimal points never get in. The stored text is therefore empty
                            // or digits only, although it can still be too large for an Int.
                            OutlinedTextField(
                                value = styxCost.value,
                                onValueChange = { styxCost.value = it.filter { c -> c.isDigit() } },
                                label = { Text(stringResource(R.string.content_editor_styx_label)) },
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                            )
                        }

                        // Upload progress
                        if (isUploadingMedia.value && selectedTab.intValue == 0) {
                            // An indeterminate bar appears only on the Editor tab, but
                            // isUploadingMedia disables Save on both tabs.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Text(stringResource(R.string.content_editor_uploading), style = MaterialTheme.typography.bodySmall)
                        }

                        // Error
                        saveError.value?.let {
                            // Shown on either tab; the Editor-tab and edit paths clear it before
                            // sending, and the failure callbacks set it.
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }

                        // ── Save Button (conditional: Editor tab or Spark tab) ──
                        Button(
                            onClick = {
                                if (isEdit) {
                                    // Update existing document
                                    isSaving.value = true
                                    // Clears any earlier message so that only the outcome of this
                                    // request is shown.
                                    saveError.value = null
                                    // The patch carries the trimmed title and description, the
                                    // category and the current HTML, plus styxCost only when positive.
                                    val patch = mutableMapOf<String, Any?>(
                                        "title" to title.value.trim(),
                                        "description" to description.value.trim(),
                                        "category" to category.value,
                                        "richTextHtml" to currentHtml.value,
                                    )
                                    // toIntOrNull returns null for empty text and for values past
                                    // Int range (for example "99999999999"), and both fall back to
                                    // 0. So "250" adds styxCost 250, while "" or "0" leaves the
                                    // key out of the patch.
                                    val stx = styxCost.value.toIntOrNull() ?: 0
                                    if (stx > 0) patch["styxCost"] = stx
                                    // The preview URL travels separately from the patch. The
                                    // callback always resets isSaving first, which re-enables the
                                    // button on failure.
                                    viewModel.updateContent(contentId, patch, previewImageUrl.value) { success ->
                                        isSaving.value = false
                                        // On success the screen leaves; on failure it stays,
                                        // showing the fixed message.
                                        if (success) navController.popBackStack()
                                        else saveError.value = "Update failed."
                                    }
                                } else {
                                    // Create new content
                                    if (selectedTab.intValue == 1) {
                                        // Spark tab save — reuse the already-uploaded sparkId.
                                        isSaving.value = true
                                        // A non-null id from an earlier video upload selects the
                                        // update path; with no id, a new Spark is created instead.
                                        val sparkId = uploadedSparkId.value
                                        if (sparkId != null) {
                                            // Both Spark paths send the same three fields, convert
                                            // the image and video URL strings to Uri with toUri,
                                            // and pass a null thumbnail; only this path passes the
                                            // existing sparkId.
                                            viewModel.updateSpark(
                                                spark = mapOf(
                                                    "title" to title.value.trim(),
                                                    "category" to sparkCategory.value,
                                                    "description" to description.value.trim(),
                                                ),
                                                imageUri = sparkPreviewImageUrl.value?.toUri(),
                                                thumbnailUri = null,
                                                videoUri = sparkVideoUrl.value?.toUri(),
                                                sparkId = sparkId,
                                            ) { ok ->
                                                if (ok) {
                                                    // isSaving is reset inside each branch rather than
                                                    // before it, so the button stays disabled until the
                                                    // outcome is known.
                                                    isSaving.value = false
                                                    // Reloads the user's Spark list before leaving, so
                                                    // the previous screen can show the updated entry.
                                                    viewModel.loadMySparks()
                                                    // The toast takes its Context from the
                                                    // NavController, since this lambda has no Context
                                                    // parameter.
                                                    Toast.makeText(navController.context, "Spark updated", Toast.LENGTH_LONG).show()
                                                    navController.popBackStack()
                                                } else {
                                                    // On failure the user stays on the screen, and the
                                                    // error line appears above the re-enabled button.
                                                    saveError.value = "Spark update failed."
                                                    isSaving.value = false
                                                }
                                            }
                                        } else {
                                            // Fallback: new spark (no cached sparkId)
                                            viewModel.createSpark(
                                                spark = mapOf(
                                                    "title" to title.value.trim(),
                                                    "category" to sparkCategory.value,
                                                    "description" to description.value.trim(),
                                                ),
                                                imageUri = sparkPreviewImageUrl.value?.toUri(),
                                                thumbnailUri = null,
                                                videoUri = sparkVideoUrl.value?.toUri(),
                                                sparkId = null,
                                            ) { ok ->
                                                if (ok) {
                                                    // On a successful create, the saving flag is
                                                    // dropped, a toast is shown and the screen closes.
                                                    isSaving.value = false
                                                    Toast.makeText(navController.context, "Spark created", Toast.LENGTH_LONG).show()
                                                    navController.popBackStack()
                                                } else {
                                                    // Setting saveError together with isSaving false
                                                    // lets the user retry without leaving.
                                                    saveError.value = "Spark creation failed."
                                                    isSaving.value = false
                                                }
                                            }
                                        }
                                    } else {
                                    // Editor tab save — requires preview image
                                    if (previewImageUrl.value == null) {
                                        // This check sends no request and leaves isSaving
                                        // untouched, so the button stays enabled once an image is
                                        // chosen.
                                        saveError.value = "Please add a preview image first."
                                    } else {
                                        // isSaving set to true disables the button at once, so
                                        // further taps are ignored while the create is running.
                                        isSaving.value = true
                                        // Clears any earlier message, such as the missing-preview
                                        // prompt, before the request.
                                        saveError.value = null
                                        // Uses the same digit text as the edit path, but 0 (from
                                        // empty, "0" or overflow) is passed on here instead of
                                        // being left out.
                                        val stxAmount = styxCost.value.toIntOrNull() ?: 0
                                        // Creates the document from the trimmed fields, the
                                        // current editor HTML, the preview URL and the parsed
                                        // price, then reports a document id or null to the
                                        // callback.
                                        viewModel.createContentDocument(
                                            title = title.value.trim(),
                                            category = category.value,
                                            description = description.value.trim(),
                                            richTextHtml = currentHtml.value,
                                            previewImageUrl = previewImageUrl.value ?: "",
                                            styxCost = stxAmount,
                                        ) { docId ->
                                            isSaving.value = false
                                            // A non-null id means the document was created; the
                                            // user's document list is reloaded before going back.
                                            if (docId != null) {
                                                viewModel.loadMyDocuments()
                                                navController.popBackStack()
                                            } else {
                                                // A null id keeps the user on the screen with a
                                                // retry message, and the button is enabled again.
                                                saveError.value = "Save failed. Try again."
                                            }
                                        }
                                    }
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSaving.value && !isUploadingMedia.value && title.value.isNotBlank() && sparkUploadProgress.value < 0,
                        ) {
                            // The label reflects isSaving and the tab. The enabled rule above
                            // requires that no save is running, no media is uploading, the title
                            // is non-blank and Spark progress is negative.
                            ContentEditorSaveButtonContent(
                                isSaving = isSaving.value,
                                selectedTab = selectedTab.intValue,
                            )
                        }

                        // Extra space at the end of the scroll keeps the Save button clear of the
                        // bottom edge.
                        Spacer(Modifier.height(32.dp))
                    }
                }

                // Spark upload progress (shown on both tabs)
                UploadProgressIndicator(
                    progress = sparkUploadProgress.value,
                    thumbnailUri = sparkThumbnailUri.value,
                    modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
                )
            }
        }
