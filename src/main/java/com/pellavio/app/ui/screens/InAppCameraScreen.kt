/*
 * Shows a full-screen CameraX viewfinder for photos and videos and reports each finished capture's
 * Uri through the callbacks. Compose state holds the lens, mode, HDR, flash and zoom settings. A
 * LaunchedEffect keyed on lens, mode and HDR rebinds through bindUseCases whenever one of those
 * changes, then writes the resulting Camera and capture use cases back into state. Gestures and
 * buttons act on that state: pinch and slider drive the zoom ratio, a tap starts focus and
 * metering, and the shutter either toggles a Recording or launches a coroutine for a single-frame
 * or multi-frame photo. An orientation listener keeps the target rotation of the bound capture use
 * cases current, and disposal stops recording and unbinds everything.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Build
import android.util.Range
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.HdrOff
import androidx.compose.material.icons.filled.HdrOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pellavio.app.media.ExposureTracker
import com.pellavio.app.media.SensorLimits
import com.pellavio.app.media.VendorExtension
import com.pellavio.app.media.attachExposureTracker
import com.pellavio.app.media.awaitOn
import com.pellavio.app.media.captureMultiFrameHdr
import com.pellavio.app.media.captureSingleFrame
import com.pellavio.app.media.pickVendorExtension
import com.pellavio.app.media.readSensorLimits
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Sucht einen AE-FPS-Bereich mit Obergrenze 30 fps.
 *
 * Vorrangig der Bereich mit der niedrigsten Untergrenze ab 24 fps. Fallback: der
 * Bereich mit der höchsten Untergrenze ab 15 fps.
 *
 * Gibt null zurück, wenn keiner passt oder die Kamera-Eigenschaften nicht lesbar sind.
 */
@OptIn(ExperimentalCamera2Interop::class)
private fun pickSharpFpsRange(
    provider: ProcessCameraProvider,
    selector: CameraSelector,
): Range<Int>? {
    // Any exception while reading camera characteristics is caught and becomes null, so the caller
    // keeps the default AE range instead of failing the bind.
    return try {
        // selector.filter narrows all cameras the provider knows to those matching the lens. The
        // first match is used, and no match returns null.
        val info = selector.filter(provider.availableCameraInfos).firstOrNull() ?: return null
        // Worked example: given [7,30], [15,30], [24,30], [30,30] and [30,60], step 1 keeps
        // [24,30] and [30,30] and returns [24,30]. Given only [7,30], [15,30] and [20,30], step 1
        // finds nothing and step 2 returns [20,30]. A missing characteristic returns null.
        val ranges: Array<Range<Int>> =
            Camera2CameraInfo.from(info)
                .getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?: return null

        // 1) [x, 30] mit x >= 24: die kleinste Untergrenze.
        ranges
            .filter { it.upper == 30 && it.lower >= 24 }
            .minByOrNull { it.lower }
            ?.let { return it }

        // 2) Sonst [x, 30] mit x >= 15: die größte Untergrenze.
        ranges
            .filter { it.upper == 30 && it.lower >= 15 }
            .maxByOrNull { it.lower }
    } catch (e: Exception) {
        // The null is the value of the catch branch, so a failure looks to the caller the same as
        // finding no range.
        Timber.tag("LETHE_CAM").w(e, "FPS-Ranges nicht lesbar")
        null
    }
}

/** Setzt CONTROL_AE_TARGET_FPS_RANGE über Camera2Interop auf die Preview. */
@OptIn(ExperimentalCamera2Interop::class)
private fun Preview.Builder.applyAeFpsRange(
    range: Range<Int>,
): Preview.Builder = this.also { builder ->
    Camera2Interop.Extender(builder)
        .setCaptureRequestOption(
            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
            range,
        )
}

/**
 * Live-Kamera für Foto und Video.
 *
 * Im HDR-Fotomodus wird zuerst ein Hersteller-Modus ([VendorExtension]) gebunden;
 * gelingt das nicht, läuft eine eigene Serienaufnahme, deren Belichtung der
 * [ExposureTracker] an der Preview mitschreibt. Ohne Hersteller-Modus wird die
 * Preview auf einen 30-fps-AE-Bereich festgelegt.
 */
@Composable
fun InAppCameraScreen(
    onPhotoCaptured: (Uri) -> Unit,
    onVideoCaptured: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The executor is remembered once and shared by the provider future, recording events, focus
    // results and the capture helpers, so their callbacks run on the main thread.
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // Read from the current configuration, so rotating the screen recomposes with the landscape
    // sizes and bar backgrounds below.
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // isFront, isVideoMode and HDR are the keys of the binding effect, so toggling any of them
    // unbinds and rebinds all use cases.
    var isFront by remember { mutableStateOf(false) }
    var isVideoMode by remember { mutableStateOf(false) }
    // Not a key of the binding effect. It is read when the ImageCapture is built, and later
    // changes reach the live use case through its own effect.
    var flashMode by remember { mutableIntStateOf(ImageCapture.FLASH_MODE_OFF) }
    var HDR by remember { mutableStateOf(false) }
    // The zoom bounds start at 1 and 4 and are replaced from the camera's ZoomState after every
    // bind.
    var minZoom by remember { mutableFloatStateOf(1f) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var maxZoom by remember { mutableFloatStateOf(4f) }
    // After a bind, bindUseCases sets the use case for the current mode and clears the other
    // through the slot lambdas.
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // Kept in state so disposal can unbind the provider obtained by the last bind.
    var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    // Tap position in pixels of the full-screen Box. A non-null value makes the focus ring
    // visible.
    var FocusPoint by remember { mutableStateOf<Offset?>(null) }
    // null while focus is running, then the future's result. Only true switches the ring to the
    // accent border.
    var focusSuccess by remember { mutableStateOf<Boolean?>(null) }
    // Incremented on every tap so the ring effect restarts even when the same point is tapped
    // twice.
    var focusTrigger by remember { mutableIntStateOf(0) }
    // Non-null only after a vendor mode was bound. It shows the label in the top bar and makes the
    // shutter skip the multi-frame path.
    var vendorExtension by remember { mutableStateOf<VendorExtension?>(null) }
    // Filled only for the self-made HDR series and passed to captureMultiFrameHdr.
    var sensorLimits by remember { mutableStateOf<SensorLimits?>(null) }
    // isRecording blocks lens and mode switching. isCapturing (below) blocks a second shutter
    // press and the HDR and flash toggles until the photo coroutine ends.
    var isRecording by remember { mutableStateOf(false) }
    var isCapturing by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf<Recording?>(null) }
    // Marks the newest recording, so a Finalize event arriving from an older recording does not
    // reset the state of a newer one.
    var recordedFile by remember { mutableStateOf<File?>(null) }
    // True only while the multi-frame path runs; it selects the status text.
    var isProcessing by remember { mutableStateOf(false) }

    // One tracker instance survives every rebind. bindUseCases attaches it to the Preview builder,
    // and the shutter passes it to captureMultiFrameHdr.
    val ExposureTracker = remember { ExposureTracker() }
    val scope = rememberCoroutineScope()
    // Scale factor of the focus ring, animated by the focusTrigger effect.
    val focusRingScale = remember { Animatable(1f) }

    val density = LocalDensity.current
    // The tap point and the offset are in pixels, so the ring size is converted to center the ring
    // on the tap. At density 3, 72dp is 216px, so a tap at (500, 800) puts the ring's corner at
    // (392, 692).
    val ringSizePx = with(density) { 72.dp.toPx() }

    // Anfangsrotation; context.display kann null sein.
    val rotation = remember {
        // From API R the context's own display is used; earlier levels fall back to
        // WindowManager.defaultDisplay.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display
        } else {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
        }
        // Without an attached display the rotation defaults to ROTATION_0.
        display?.rotation ?: Surface.ROTATION_0
    }
    // Holds the current target rotation. The listener updates it, and each bind reads it, so a
    // rebind starts with the latest orientation rather than the one computed at first composition.
    val rotationFlow = remember { mutableIntStateOf(rotation) }

    // Created once and reused by every bind, so each new Preview gets its surface provider from
    // the same view. FILL_CENTER crops the stream to fill the screen.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }

    // Geräteausrichtung verfolgen und an die UseCases weitergeben.
    DisposableEffect(Unit) {
        // Degrees are mapped to Surface rotations by quadrants centered on 0, 90, 180 and 270. For
        // example, 100 gives ROTATION_270, 200 gives ROTATION_180, 300 gives ROTATION_90, and 350
        // or 20 give ROTATION_0.
        val listener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // The device reports an unknown orientation, for example when it lies flat.
                // Returning early keeps the last rotation instead of snapping to 0.
                if (orientation == ORIENTATION_UNKNOWN) return
                val newRotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // Only a change of quadrant writes state and touches the use cases, so the stream
                // of small angle changes does not reach the camera.
                if (newRotation != rotationFlow.intValue) {
                    rotationFlow.intValue = newRotation
                    // The state is read at event time, so after a rebind the new use cases are
                    // updated. Whichever one is null in the current mode is skipped.
                    imageCapture?.setTargetRotation(newRotation)
                    videoCapture?.setTargetRotation(newRotation)
                }
            }
        }
        // On devices that cannot detect orientation the listener stays disabled and the rotation
        // read at start is kept.
        if (listener.canDetectOrientation()) {
            listener.enable()
        }
        onDispose { listener.disable() }
    }

    // Kamera und UseCases binden.
    LaunchedEffect(isFront, isVideoMode, HDR) {
        // Rotation is read once per bind and handed to bindUseCases; later changes arrive through
        // the listener.
        val targetRotation = rotationFlow.intValue
        // The focus ring, vendor mode and sensor limits belong to the previous camera, so they are
        // cleared before the new one is bound.
        FocusPoint = null
        vendorExtension = null
        sensorLimits = null
        try {
            // Awaits the provider future through awaitOn with the main executor. The provider is
            // then stored so disposal can unbind it.
            val processCameraProvider = ProcessCameraProvider.getInstance(context).awaitOn(mainExecutor)
            cameraProvider = processCameraProvider
            // Releases everything bound before, including use cases from the previous key set,
            // before the new ones are bound.
            processCameraProvider.unbindAll()
            // This default lens selector is used for the FPS range lookup and the vendor search.
            // The camera actually bound is chosen by bindSelector.
            val selector = if (isFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

            // Local helper, so both bind attempts share every argument and differ only in the
            // selector used for binding and the vendorMode flag.
            fun bind(bindSelector: CameraSelector, vendorMode: Boolean): Camera = bindUseCases(
                provider = processCameraProvider,
                selector = selector,
                exposureTracker = ExposureTracker,
                rotation = targetRotation,
                videoCaptureSlot = { videoCapture = it },
                imageCaptureSlot = { imageCapture = it },
                lifecycleOwner = owner,
                isVideo = isVideoMode,
                useHdr = HDR,
                previewView = previewView,
                flashMode = flashMode,
                bindSelector = bindSelector,
                vendorMode = vendorMode,
            )

            // Im HDR-Fotomodus zuerst einen Hersteller-Modus suchen.
            var extension: VendorExtension? =
                if (!isVideoMode && HDR) {
                    // Only photo mode with HDR looks for a vendor mode. Video and plain photo
                    // always bind with the default selector.
                    pickVendorExtension(context, processCameraProvider, selector, mainExecutor)
                } else {
                    null
                }

            // With an extension, binding with its selector is tried first. If that throws, the
            // provider is unbound, extension is cleared, and the elvis operator falls through to a
            // normal bind.
            val cam = extension?.let { ext ->
                try {
                    // vendorMode true makes bindUseCases leave the Preview without FPS range and
                    // exposure tracker.
                    bind(ext.selector, true)
                } catch (e: Exception) {
                    Timber.tag("LETHE_CAM").w(e, "Hersteller-Modus ${ext.label} ließ sich nicht binden")
                    // Unbinding removes whatever the failed attempt may have left bound before the
                    // fallback bind runs.
                    processCameraProvider.unbindAll()
                    // The cleared value decides below whether sensor limits are read, what
                    // vendorExtension is published and what the log line says.
                    extension = null
                    null
                }
            } ?: bind(selector, false)

            // Camera and vendor mode are published only after a bind returned, so the vendor label
            // appears only for a mode that is actually bound.
            camera = cam
            vendorExtension = extension
            // Sensor limits are read only for the self-made HDR series. With a vendor mode, or
            // outside HDR photo mode, they stay null from the reset above.
            if (!isVideoMode && HDR && extension == null) {
                sensorLimits = readSensorLimits(cam)
            }

            // The log label names the bound mode, and for HDR also the vendor label or the
            // self-made series together with the manual-sensor flag.
            val mode = when {
                isVideoMode -> "Video"
                !HDR -> "Einzelbild"
                else -> "HDR, ${extension?.label ?: "eigene Serienaufnahme"}, manueller Sensor=${sensorLimits?.manualSensor}"
            }
            Timber.tag("LETHE_CAM").d("Kamera gebunden: $mode")

            // Zoom-Bereich aktualisieren.
            val zoomState = cam.cameraInfo.zoomState.value
            // Without a ZoomState value yet, the defaults 1 and 4 are used.
            minZoom = zoomState?.minZoomRatio ?: 1f
            // maxZoom is kept at least 0.1 above minZoom, so the slider's fraction never divides
            // by zero. A lens reporting 1.0 for both gets a range of 1.0 to 1.1.
            maxZoom = maxOf(zoomState?.maxZoomRatio ?: 4f, minZoom + 0.1f)
            // The slider starts at its left end after every rebind.
            zoom = minZoom
        } catch (e: CancellationException) {
            // Rethrown so that a key change or leaving the screen can cancel a bind in progress
            // without it being logged as a failure.
            throw e
        } catch (e: Exception) {
            // Other errors, such as a failing fallback bind, are only logged, and the effect ends
            // without publishing a new camera.
            Timber.tag("LETHE_CAM").e(e, "Fehler beim Kamera-Binden")
        }
    }

    // Pushes flash changes to the bound ImageCapture without a rebind. In video mode imageCapture
    // is null and nothing happens; the next photo bind reads flashMode itself.
    LaunchedEffect(flashMode) {
        imageCapture?.flashMode = flashMode
    }

    // Den Fokus-Ring nach 2 Sekunden ausblenden.
    LaunchedEffect(focusTrigger) {
        // Also covers the first run, when focusTrigger is still 0 and no tap has happened.
        if (FocusPoint == null) return@LaunchedEffect
        // Each tap pops the ring to 1.4x and shrinks it back over 200 ms. A new tap cancels this
        // coroutine and restarts it, so the 2-second timer starts over.
        focusRingScale.snapTo(1.4f)
        focusRingScale.animateTo(1f, tween(200))
        delay(2000)
        // Clearing the point hides the ring. focusSuccess keeps its value until the next tap
        // resets it.
        FocusPoint = null
    }

    // Beim Verlassen Aufnahme stoppen und Kamera freigeben.
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition. It stops a running recording and releases every
        // bound use case.
        onDispose {
            recording?.stop()
            cameraProvider?.unbindAll()
        }
    }

    // pointerInput(Unit) never restarts, but zoom, minZoom, maxZoom and camera are read as state
    // during each gesture, so the latest bind's values apply. Each step multiplies the current
    // ratio: at zoom 2, a zoomChange of 1.5 requests 3, clipped to the bounds.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) {
                // Zwei-Finger-Zoom.
                detectTransformGestures { _, _, zoomChange, _ ->
                    val newZoom = (zoom * zoomChange).coerceIn(minZoom, maxZoom)
                    zoom = newZoom
                    // The returned future is not awaited. The zoom state is what the slider and
                    // later gestures build on.
                    camera?.cameraControl?.setZoomRatio(newZoom)
                }
            },
    ) {
        // Sucher.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )

        // Tippen zum Fokus.
        Box(
            modifier = Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // The tap coordinates come from a Box that covers the same area as the
                    // PreviewView, so they can go straight to its meteringPointFactory.
                    detectTapGestures(
                        onTap = { point ->
                            FocusPoint = point
                            focusSuccess = null
                            focusTrigger++
                            camera?.let { cam ->
                                val meteringPoint = previewView.meteringPointFactory.createPoint(point.x, point.y)
                                // The view's factory maps the tap from view to camera coordinates.
                                // A FocusMeteringAction built from just a point covers AF, AE and
                                // AWB.
                                val future = cam.cameraControl.startFocusAndMetering(
                                    FocusMeteringAction.Builder(meteringPoint).build(),
                                )
                                // The listener runs on the main executor, so the state write
                                // happens on the main thread. A failed or cancelled action, for
                                // example one replaced by a newer tap, reports false.
                                future.addListener({
                                    focusSuccess = try {
                                        future.get().isFocusSuccessful
                                    } catch (e: Exception) {
                                        false
                                    }
                                }, mainExecutor)
                            }
                        },
                    )
                },
        )

        // Fokus-Ring.
        FocusPoint?.let { pt ->
            Box(
                Modifier
                    .offset {
                        // Computed in the offset lambda from the remembered point and ring size,
                        // so the ring's center sits on the tap.
                        IntOffset(
                            (pt.x - ringSizePx / 2f).roundToInt(),
                            (pt.y - ringSizePx / 2f).roundToInt(),
                        )
                    }
                    .size(72.dp)
                    .scale(focusRingScale.value)
                    .border(2.dp, if (focusSuccess == true) Color(0xFFFFDD00) else Color.White, shape = CircleShape),
            )
        }

        // Obere Leiste: Schließen, Hersteller-Modus, HDR und Blitz.
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopCenter)
                .then(if (isLandscape) Modifier else Modifier.background(Color(0xBB000000)))
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Stops any running recording before handing control back through onDismiss.
            IconButton(onClick = {
                recording?.stop()
                recording = null
                onDismiss()
            }) {
                Icon(Icons.Default.Close, contentDescription = "Schließen", tint = Color.White)
            }

            // Shown only while a vendor mode is bound.
            vendorExtension?.let { ext ->
                Text(
                    text = ext.label,
                    color = Color(0xFFFFDD00),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // In video mode a 48dp spacer takes the place of the HDR and flash buttons in the
            // SpaceBetween row.
            if (isVideoMode) {
                Spacer(Modifier.size(48.dp))
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // HDR.
                    IconButton(onClick = {
                        if (!isCapturing) {
                            // HDR and flash exclude each other: turning HDR on forces flash off.
                            // The HDR change itself rebinds through the effect key.
                            HDR = !HDR
                            if (HDR) {
                                flashMode = ImageCapture.FLASH_MODE_OFF
                            }
                        }
                    }) {
                        val hdrIcon = if (HDR) Icons.Default.HdrOn else Icons.Default.HdrOff
                        Icon(
                            hdrIcon,
                            contentDescription = if (HDR) "HDR an" else "HDR aus",
                            tint = if (HDR) Color(0xFFFFDD00) else Color.White,
                        )
                    }
                    // Blitz (nur Rückkamera).
                    if (!isFront) {
                        // Flash cycles OFF, AUTO, ON, then back to OFF. Any mode other than OFF
                        // switches HDR off, which triggers a rebind if HDR was on.
                        IconButton(onClick = {
                            if (!isCapturing) {
                                flashMode = when (flashMode) {
                                    ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_AUTO
                                    ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
                                    else -> ImageCapture.FLASH_MODE_OFF
                                }
                                if (flashMode != ImageCapture.FLASH_MODE_OFF) {
                                    HDR = false
                                }
                            }
                        }) {
                            // AUTO and ON use the accent tint. OFF, or any other value, shows the
                            // plain icon.
                            val (flashIcon, flashTint) = when (flashMode) {
                                ImageCapture.FLASH_MODE_AUTO -> Icons.Default.FlashAuto to Color(0xFFFFDD00)
                                ImageCapture.FLASH_MODE_ON -> Icons.Default.FlashOn to Color(0xFFFFDD00)
                                else -> Icons.Default.FlashOff to Color.White
                            }
                            Icon(flashIcon, contentDescription = "Blitz", tint = flashTint)
                        }
                    }
                }
            }
        }

        // Landscape uses smaller controls, for example a 56dp shutter instead of 76dp.
        val sideButtonSize = if (isLandscape) 40.dp else 52.dp
        val sideIconSize = if (isLandscape) 20.dp else 26.dp
        val shutterSize = if (isLandscape) 56.dp else 76.dp

        // Untere Leiste.
        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                .then(if (isLandscape) Modifier else Modifier.background(Color(0xCC000000)))
                .navigationBarsPadding()
                .padding(
                    top = if (isLandscape) 4.dp else 12.dp,
                    bottom = if (isLandscape) 6.dp else 20.dp,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Zoom-Slider.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.ZoomOut, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                // The slider works in a 0..1 fraction: value = (zoom - min) / (max - min), and
                // back, zoom = min + f * (max - min). With min 1, max 5 and zoom 2 the thumb sits
                // at 0.25; moving it to 0.5 sets zoom 3. The guard yields 0 if the bounds ever
                // meet.
                Slider(
                    value = if (maxZoom > minZoom) (zoom - minZoom) / (maxZoom - minZoom) else 0f,
                    onValueChange = { fraction ->
                        val newZoom = minZoom + fraction * (maxZoom - minZoom)
                        zoom = newZoom
                        camera?.cameraControl?.setZoomRatio(newZoom)
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color(0x66FFFFFF),
                    ),
                )
                Icon(Icons.Default.ZoomIn, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            }

            Spacer(Modifier.height(if (isLandscape) 4.dp else 10.dp))

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Kamera wechseln.
                Box(
                    modifier = Modifier
                        .size(sideButtonSize)
                        .clip(CircleShape)
                        .background(Color(0x44FFFFFF))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // Switching lens is ignored during a recording. Zoom resets here and
                            // again after the rebind.
                            if (!isRecording) {
                                isFront = !isFront
                                zoom = minZoom
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Cameraswitch,
                        contentDescription = "Kamera wechseln",
                        modifier = Modifier.size(sideIconSize),
                        tint = Color.White,
                    )
                }

                // Auslöser.
                Box(
                    modifier = Modifier
                        .size(shutterSize)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            if (isVideoMode) {
                                if (isRecording) {
                                    recording?.stop()
                                    recording = null
                                    isRecording = false
                                } else {
                                    // Each clip goes into a camera folder under the cache
                                    // directory, named by the current time in milliseconds. mkdirs
                                    // creates the folder on first use.
                                    val file = File(context.cacheDir, "camera/video_${System.currentTimeMillis()}.mp4")
                                    file.parentFile?.mkdirs()
                                    recordedFile = file
                                    // No recording can start until a bind has published a
                                    // VideoCapture.
                                    val capture = videoCapture ?: return@clickable
                                    val options = FileOutputOptions.Builder(file).build()
                                    // Events arrive on the main executor. The URI is reported when
                                    // the recording finalizes without an error or because its
                                    // source became inactive, which leaves a usable clip.
                                    recording = capture.output
                                        .prepareRecording(context, options)
                                        .withAudioEnabled()
                                        .start(mainExecutor) { event ->
                                            if (event is VideoRecordEvent.Finalize) {
                                                // Only the Finalize event of the newest file clears
                                                // the recording state. An older recording's event
                                                // still delivers its Uri.
                                                if (recordedFile == file) {
                                                    recording = null
                                                    isRecording = false
                                                }
                                                if (!event.hasError() ||
                                                    event.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE
                                                ) {
                                                    onVideoCaptured(event.outputResults.outputUri)
                                                }
                                            }
                                        }
                                    // Set after start returns; the Finalize handler sets it back
                                    // to false.
                                    isRecording = true
                                }
                            } else {
                                // Guards against a second press, so only one photo coroutine runs
                                // at a time.
                                if (isCapturing) return@clickable
                                val capture = imageCapture ?: return@clickable
                                val cam = camera ?: return@clickable
                                isCapturing = true
                                // Runs in the composition's scope, so leaving the screen cancels a
                                // capture in progress.
                                scope.launch {
                                    try {
                                        // The multi-frame series runs only with HDR on and no
                                        // vendor mode bound. With a vendor mode, or without HDR,
                                        // captureSingleFrame uses the bound ImageCapture.
                                        val uri = if (HDR && vendorExtension == null) {
                                            isProcessing = true
                                            captureMultiFrameHdr(context, capture, cam, mainExecutor, ExposureTracker, sensorLimits)
                                        } else {
                                            captureSingleFrame(context, capture, mainExecutor)
                                        }
                                        // Called only when a Uri came back; failures are logged
                                        // below.
                                        onPhotoCaptured(uri)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        Timber.tag("LETHE_CAM").e(e, "Foto-Aufnahme fehlgeschlagen")
                                    } finally {
                                        // The finally block resets both flags after success,
                                        // failure or cancellation, so the shutter and toggles
                                        // become usable again.
                                        isProcessing = false
                                        isCapturing = false
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The shutter face is a small rounded square while recording, a circle in
                    // video mode, and otherwise a larger circle whose shade changes while
                    // isCapturing.
                    when {
                        isRecording -> Box(
                            Modifier
                                .size(if (isLandscape) 20.dp else 28.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFFFF3333)),
                        )
                        isVideoMode -> Box(
                            Modifier
                                .size(if (isLandscape) 38.dp else 52.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFF3333)),
                        )
                        else -> Box(
                            Modifier
                                .size(if (isLandscape) 46.dp else 62.dp)
                                .clip(CircleShape)
                                .background(if (isCapturing) Color(0xFFAAAAAA) else Color(0xFFEEEEEE)),
                        )
                    }
                }

                // Foto-/Video-Modus umschalten.
                Box(
                    modifier = Modifier
                        .size(sideButtonSize)
                        .clip(CircleShape)
                        .background(if (isVideoMode) Color(0x88FF3333) else Color(0x44FFFFFF))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // Switching mode is ignored during a recording. Otherwise the change
                            // rebinds through the effect key.
                            if (!isRecording) {
                                isVideoMode = !isVideoMode
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (isVideoMode) Icons.Default.PhotoCamera else Icons.Default.Videocam,
                        contentDescription = if (isVideoMode) "Foto-Modus" else "Video-Modus",
                        modifier = Modifier.size(sideIconSize),
                        tint = Color.White,
                    )
                }
            }

            Spacer(Modifier.height(if (isLandscape) 2.dp else 8.dp))

            // Status text priority: video state first, then processing, then capturing, then the
            // HDR hint, and finally the plain photo hint.
            Text(
                text = if (isVideoMode) {
                    if (isRecording) "● Aufnahme läuft – tippen zum Stoppen" else "Video – tippen zum Starten"
                } else if (isProcessing) {
                    "Bilder werden verrechnet …"
                } else if (isCapturing) {
                    "Foto wird aufgenommen – Kamera ruhig halten"
                } else if (HDR) {
                    "HDR-Foto – mehrere Bilder werden verrechnet, Bild antippen zum Scharfstellen"
                } else {
                    "Foto – tippen zum Aufnehmen, Bild antippen zum Scharfstellen"
                },
                color = Color(if (isRecording) 0xFFFF8888 else 0xBBFFFFFF),
                fontSize = 12.sp,
                fontWeight = if (isRecording) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/**
 * Builds a 16:9 Preview and either a VideoCapture or an ImageCapture, publishes them through the
 * slots, then binds them to the lifecycle. selector is used only for the FPS range lookup;
 * bindSelector picks the camera actually bound, which in vendor mode is the extension's selector.
 * Exceptions from bindToLifecycle propagate to the caller.
 */
@OptIn(ExperimentalCamera2Interop::class)
private fun bindUseCases(
    provider: ProcessCameraProvider,
    selector: CameraSelector,
    exposureTracker: ExposureTracker,
    rotation: Int,
    videoCaptureSlot: (VideoCapture<Recorder>?) -> Unit,
    imageCaptureSlot: (ImageCapture?) -> Unit,
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    isVideo: Boolean,
    useHdr: Boolean,
    previewView: PreviewView,
    flashMode: Int,
    bindSelector: CameraSelector,
    vendorMode: Boolean,
): Camera {
    // 16:9 mit automatischem Fallback.
    val aspianStrategy = AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
    // The same aspect ratio strategy is used for the preview and the image capture, so the
    // viewfinder framing matches the photo's aspect.
    val Builder = Preview.Builder()
        .setResolutionSelector(ResolutionSelector.Builder().setAspectRatioStrategy(aspianStrategy).build())

    // Im Hersteller-Modus bleibt die Preview unverändert.
    if (!vendorMode) {
        // Without a matching range, the preview keeps the default AE FPS range.
        val fpsRange = pickSharpFpsRange(provider, selector)
        if (fpsRange != null) {
            Builder.applyAeFpsRange(fpsRange)
            Timber.tag("LETHE_CAM").d("AE-FPS-Range: $fpsRange")
        }

        // Belichtung der Preview-Frames für die eigene Serienaufnahme mitschreiben.
        if (!isVideo && useHdr) {
            // attachExposureTracker receives the builder, so it has to run before build().
            attachExposureTracker(Builder, exposureTracker)
        }
    }

    // Preview.
    val preview = Builder.build().also {
        // The surface provider of the shared PreviewView connects each newly built Preview to the
        // same view after a rebind.
        it.setSurfaceProvider(previewView.surfaceProvider)
    }

    if (isVideo) {
        // Qualities are tried in the order FHD, HD, SD. If none is supported, the fallback picks a
        // quality below SD, or above it if nothing lower exists.
        val recorder = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.fromOrderedList(
                    listOf(Quality.FHD, Quality.HD, Quality.SD),
                    FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                )
            ).build()
        val video = VideoCapture.withOutput(recorder).apply {
            setTargetRotation(rotation)
        }
        // Publishes the video use case and clears the image one, so the shutter and the flash
        // effect only see the current mode.
        videoCaptureSlot(video)
        imageCaptureSlot(null)
        // Only preview and video are bound, so no ImageCapture exists in video mode.
        return provider.bindToLifecycle(lifecycleOwner, bindSelector, preview, video)
    } else {
        // Highest available resolution within the 16:9 strategy, quality-maximizing capture mode
        // and JPEG quality 95. Flash and rotation come from the screen state at bind time.
        val imageCapture = ImageCapture.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setAspectRatioStrategy(aspianStrategy)
                    .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                    .build()
            ).setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setJpegQuality(95)
            .setFlashMode(flashMode)
            .setTargetRotation(rotation)
            .build()

        // Published before binding, so the shutter and the flash effect use this instance once the
        // bind returns.
        imageCaptureSlot(imageCapture)
        videoCaptureSlot(null)

        return provider.bindToLifecycle(
            lifecycleOwner,
            bindSelector,
            preview,
            imageCapture,
        )
    }
}
