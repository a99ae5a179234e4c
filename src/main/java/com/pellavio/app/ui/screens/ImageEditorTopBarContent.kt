/*
 * Builds the image editor's top app bar. It takes every editor state holder and hands subsets to
 * the bar's parts: the title gets the multi-image flag, URIs and current index; the navigation
 * icon gets the view model and nav controller; the actions get almost everything else, including
 * the crop rectangle, canvas size, sending flag and caption. The fields are MutableState and
 * snapshot-list holders rather than plain values, so the actions write straight into state shared
 * with the rest of the screen, with cropImage and with SwitchToImageAction.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavController
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Top bar of [ImageEditorScreen]: title, navigation icon and actions.
 */
internal class ImageEditorTopBarContent(
    private val isMulti: Boolean,
    private val imageUris: List<Uri>,
    private val currentIndex: MutableIntState,
    private val viewModel: MainViewModel,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val savedStates: MutableMap<Int, EditorSavedState>,
    private val isGroup: Boolean,
    private val partnerId: String,
    private val activeTool: MutableState<EditorTool>,
    private val strokes: SnapshotStateList<DrawingStroke>,
    private val showTextDialog: MutableState<Boolean>,
    private val showBrushSlider: MutableState<Boolean>,
    private val currentColor: MutableState<Color>,
    private val currentImageUri: MutableState<Uri>,
    private val textOverlays: SnapshotStateList<TextOverlay>,
    private val cropInitialized: MutableState<Boolean>,
    private val imageAspectRatio: MutableState<Float?>,
    private val showAspectDropdown: MutableState<Boolean>,
    private val cropAspectRatio: MutableState<Float?>,
    private val canvasSize: MutableState<IntSize>,
    private val cropLeft: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropBottom: MutableState<Float>,
    private val isSending: MutableState<Boolean>,
    private val captionText: MutableState<String>,
) {
    /**
     * The opt-in is required because TopAppBar carries Material3's experimental API marker.
     */
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The actions slot creates a new ImageEditorTopBarActions each time it composes. That
        // instance holds only references to shared state, so recreating it loses nothing. The with
        // call makes it the receiver, so invoke() runs its member inside the slot.
        TopAppBar(
            title = { ImageEditorTitle(isMulti, imageUris, currentIndex) },
            navigationIcon = { ImageEditorNavigationIcon(viewModel, navController) },
            actions = {
                with(ImageEditorTopBarActions(
                    scope = scope,
                    context = context,
                    savedStates = savedStates,
                    imageUris = imageUris,
                    viewModel = viewModel,
                    isGroup = isGroup,
                    partnerId = partnerId,
                    navController = navController,
                    activeTool = activeTool,
                    strokes = strokes,
                    showTextDialog = showTextDialog,
                    showBrushSlider = showBrushSlider,
                    currentColor = currentColor,
                    currentImageUri = currentImageUri,
                    textOverlays = textOverlays,
                    cropInitialized = cropInitialized,
                    imageAspectRatio = imageAspectRatio,
                    showAspectDropdown = showAspectDropdown,
                    cropAspectRatio = cropAspectRatio,
                    canvasSize = canvasSize,
                    cropLeft = cropLeft,
                    cropRight = cropRight,
                    cropTop = cropTop,
                    cropBottom = cropBottom,
                    isSending = isSending,
                    currentIndex = currentIndex,
                    captionText = captionText,
                )) { invoke() }
            },
        )
    }
}
