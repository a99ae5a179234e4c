package com.pellavio.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pellavio.app.LiveLocationService
import com.pellavio.app.ui.MainViewModel
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Durations offered for sharing the own position, in minutes. */
private val SHARE_DURATIONS_MIN = listOf(15L, 60L, 480L)

/**
 * Live map of a chat: the positions shared by the chat partner (or the group's members) and the
 * own position while it is shared. Sharing runs in [LiveLocationService] for a chosen time and
 * can be stopped here; the partners then get "location_stop".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveMapsScreen(
    chatId: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val pins by viewModel.liveLocationPins.collectAsState()
    val me by viewModel.currentUser.collectAsState()
    val contacts by remember(viewModel) { viewModel.contacts }.collectAsState(initial = emptyList())
    val groupMembers by viewModel.groupMembers.collectAsState()
    val serviceRunning by LiveLocationService.isRunning.collectAsState()
    val sharingHere = remember { mutableStateOf(LiveLocationService.isSharingWith(chatId)) }
    val durationMin = remember { mutableLongStateOf(60L) }
    val followAll = remember { mutableStateOf(true) }

    // Who belongs to this chat: the partner, or the group's members; the own pin always.
    val members = groupMembers[chatId]
    val relevantIds: Set<String> = buildSet {
        if (members != null) members.forEach { add(it.userId) } else add(chatId)
        me?.userId?.let { add(it) }
    }
    val shown = pins.values.filter { it.userId in relevantIds }
    fun nameOf(userId: String): String = when {
        userId == me?.userId -> "Du"
        else -> contacts.firstOrNull { it.userId == userId }?.displayName
            ?: members?.firstOrNull { it.userId == userId }?.let { it.name ?: it.fakeNumber }
            ?: userId
    }

    val startSharing: () -> Unit = {
        LiveLocationService.start(context, chatId, durationMin.longValue * 60_000L)
        sharingHere.value = true
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) startSharing()
    }
    val stopSharing: () -> Unit = {
        // The service's end of the share sends location_stop and removes the own pin (LiveLocationWatcher).
        LiveLocationService.stop(context, chatId)
        sharingHere.value = false
    }
    LaunchedEffect(serviceRunning) { if (!serviceRunning) sharingHere.value = false }

    val mapView = remember {
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(14.0)
        }
    }
    DisposableEffect(mapView) {
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onDetach()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Live-Standort") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = {
                    IconButton(onClick = { followAll.value = true }) { Icon(Icons.Default.CenterFocusStrong, "Alle zeigen") }
                }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp, modifier = Modifier.navigationBarsPadding()) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    if (sharingHere.value) {
                        Text("Du teilst deinen Standort mit diesem Chat.", fontSize = 13.sp)
                        Button(
                            onClick = stopSharing,
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        ) {
                            Icon(Icons.Default.LocationOff, null)
                            Text("  Teilen beenden")
                        }
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Dauer:", fontSize = 13.sp)
                            SHARE_DURATIONS_MIN.forEach { m ->
                                FilterChip(
                                    selected = durationMin.longValue == m,
                                    onClick = { durationMin.longValue = m },
                                    label = { Text(if (m < 60) "$m Min." else "${m / 60} Std.") }
                                )
                            }
                        }
                        Button(onClick = {
                            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            if (granted) startSharing()
                            else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                        }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                            Icon(Icons.Default.MyLocation, null)
                            Text("  Standort live teilen")
                        }
                    }
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize(),
                update = { map ->
                    map.overlays.removeAll { it is Marker }
                    shown.forEach { pin ->
                        map.overlays.add(Marker(map).apply {
                            position = GeoPoint(pin.lat, pin.lng)
                            title = nameOf(pin.userId)
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        })
                    }
                    if (followAll.value && shown.isNotEmpty()) {
                        if (shown.size == 1) {
                            map.controller.setCenter(GeoPoint(shown[0].lat, shown[0].lng))
                        } else {
                            val box = BoundingBox.fromGeoPoints(shown.map { GeoPoint(it.lat, it.lng) })
                            map.post { map.zoomToBoundingBox(box.increaseByScale(1.4f), false) }
                        }
                    }
                    map.invalidate()
                }
            )
            if (shown.isEmpty()) {
                Surface(shape = MaterialTheme.shapes.medium, modifier = Modifier.align(Alignment.TopCenter).padding(12.dp), tonalElevation = 4.dp) {
                    Text("Noch kein geteilter Standort in diesem Chat.", modifier = Modifier.padding(12.dp), fontSize = 13.sp)
                }
            }
        }
    }
    // A manual pan stops following the pins until "Alle zeigen".
    LaunchedEffect(mapView) {
        mapView.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_MOVE) followAll.value = false
            false
        }
    }
}
