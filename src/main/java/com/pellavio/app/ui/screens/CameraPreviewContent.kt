/*
 * Builds the live camera preview as a Compose view: it fits a 9:16 portrait rectangle inside the
 * available box, creates an OpenGlView with an RtmpCamera2 on it, and attaches a pinch-zoom
 * handler. The camera is published through cameraRef so ZoomPinchHandler can zoom it. The
 * silhouette filter joins the GL pipeline and SilhouetteImageCallback receives frames for
 * segmentation. ZoomSurfaceCallback starts and stops the preview with the view's surface, so the
 * filter and listener are in place before any preview runs.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import com.pedro.common.ConnectChecker
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.view.OpenGlView
import com.pellavio.app.data.local.LiveSilhouetteFilter
import com.pellavio.app.segmentation.SegmentationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class CameraPreviewContent(
    private val silhouetteFilter: LiveSilhouetteFilter,
    private val silhouetteProc: AtomicBoolean,
    private val silhouetteExecutor: ExecutorService,
    private val segmentationProvider: com.pellavio.app.segmentation.SegmentationProvider,
    private val config: LiveStreamConfig,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val connectChecker: ConnectChecker,
    private val cameraRef: MutableState<RtmpCamera2?>,
    private val maxZoom: MutableFloatState,
    private val zoomLevel: MutableFloatState,
    private val hideZoomJob: MutableState<Job?>,
    private val showZoomControls: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val density = LocalDensity.current
        var pw = constraints.maxWidth; var ph = constraints.maxHeight
        // Fits a 9:16 rectangle inside the box: if the box is that narrow or narrower, height
        // becomes width×16/9, else width becomes height×9/16; e.g. 1080×2400 px gives 17280 ≤
        // 21600, so 1080×1920. The comparison uses Long products to avoid Int overflow.
        if (pw.toLong() * 16 <= ph.toLong() * 9) ph = pw * 16 / 9 else pw = ph * 9 / 16
        val pWDp = with(density) { pw.toDp() }
        val pHDp = with(density) { ph.toDp() }

        val openGlViewFactory = remember(silhouetteFilter, silhouetteProc, silhouetteExecutor, segmentationProvider, config) {
            { ctx: Context ->
                val glView = OpenGlView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                val cam = RtmpCamera2(glView, connectChecker)
                // Shared with ZoomPinchHandler through cameraRef and overwritten each time the
                // factory runs.
                cameraRef.value = cam

                // Silhouette-Shader in der GL-Pipeline registrieren
                cam.getGlInterface().addFilter(silhouetteFilter)

                // Segmentierungsanalyse auf 320×240
                cam.addImageListener(320, 240, 35, 1, true,
                    SilhouetteImageCallback(silhouetteFilter, silhouetteProc, silhouetteExecutor, segmentationProvider)
                )

                // Preview start and stop follow the surface lifecycle rather than composition.
                glView.holder.addCallback(ZoomSurfaceCallback(cam, config, maxZoom))
                glView
            }
        }
        val pinchHandler = remember(coroutineScope) { ZoomPinchHandler(zoomLevel, cameraRef, hideZoomJob, coroutineScope, maxZoom, showZoomControls) }
        AndroidView(
            factory = openGlViewFactory,
            modifier = Modifier
                .size(pWDp, pHDp)
                .pointerInput(Unit, pinchHandler),
        )
    }
}
