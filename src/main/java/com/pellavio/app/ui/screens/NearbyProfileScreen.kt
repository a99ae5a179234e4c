/*
 * Builds the form for the user's own nearby dating profile, fills it from the view model's stored
 * profile, and passes every field and any newly picked pictures to updateDatingProfile when the
 * user saves. The form lives in local MutableState holders. One GetContent launcher serves the
 * main picture and all three gallery slots, and pickTarget, set just before each launch, routes
 * the result to the right slot. The position comes from nearbyProfileScreenFetchLocation, which
 * asks for permission through a launcher whose result calls it again, and 0.0/0.0 means "no
 * location" everywhere in the file. The screen sets isSaving before the save and watches the view
 * model's loading flag to learn when it has ended and show its status message.
 */
package com.pellavio.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadMyDatingProfile
import com.pellavio.app.ui.updateDatingProfile
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.views.MapView

/**
 * Set-up of the own anonymous nearby profile: main picture, three gallery slots, facts, location
 * and visibility. Saving sends the whole profile; picture changes go up after it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyProfileScreen(
    viewModel: MainViewModel,
    onBackClick: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // These flows come from the view model, and each new value recomposes the screen and restarts
    // any LaunchedEffect keyed on it.
    val myProfile by viewModel.myDatingProfile.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val vmLoading by viewModel.isLoading.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()

    // Numbers are kept as text so an empty field can mean "not entered"; age and height are parsed
    // only when the user saves.
    val username = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    // "ALL" matches the value of the "Alle" chip, so a new profile starts with that chip selected.
    val lookingFor = remember { mutableStateOf("ALL") }
    val height = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val hasChildren = remember { mutableStateOf("") }
    val wantsChildren = remember { mutableStateOf("") }
    val isVisible = remember { mutableStateOf(true) }
    // Together with lngState, 0.0 marks "no position yet"; the form fill, the map preview and the
    // save check all test for it.
    val latState = remember { mutableStateOf(0.0) }
    val lngState = remember { mutableStateOf(0.0) }
    val locationLabelState = remember { mutableStateOf("Noch kein Standort festgelegt") }
    // Set by the save button and cleared by the loading-flag effect; it disables the button in
    // between.
    val isSaving = remember { mutableStateOf(false) }
    // Becomes true only after a stored profile has been copied into the form, so later emissions
    // never overwrite the user's edits.
    val initialized = remember { mutableStateOf(false) }

    val imageUri = remember { mutableStateOf<Uri?>(null) }
    // Index 0..2 is the gallery slot and lines up with galleryDeleted, pickTarget and the
    // galleryUri1..3 save arguments.
    val galleryUris = remember { List(3) { mutableStateOf<Uri?>(null) } }
    // True marks a stored gallery picture that the user removed, so its deletion is sent on the
    // next save.
    val galleryDeleted = remember { List(3) { mutableStateOf(false) } }
    // Must be set before each imagePicker.launch, because the single result callback reads it to
    // know which slot to fill.
    val pickTarget = remember { mutableStateOf(-1) }
    // A cancelled pick returns null, which leaves every slot as it was.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // -1 is the main picture, 0..2 the gallery slots.
            val target = pickTarget.value
            if (target < 0) {
                imageUri.value = uri
            } else {
                galleryUris[target].value = uri
                // Picking a new picture into a slot clears any pending deletion, so the save sends
                // the new picture with its delete flag false.
                galleryDeleted[target].value = false
            }
        }
    }
    // Passes no launcher when the permission is granted, so this call can never trigger another
    // permission request.
    val locationPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // If the permission is refused, the label explains why and the coordinates keep their
            // old values.
            nearbyProfileScreenFetchLocation(context, null, latState, lngState, locationLabelState)
        } else {
            locationLabelState.value = "Standortberechtigung verweigert"
        }
    }

    LaunchedEffect(Unit) {
        // Starts the profile load; the form is filled later, when myProfile emits and the effect
        // below runs.
        viewModel.loadMyDatingProfile()
        // With the permission already granted the position is taken at once.
        if (hasLocationPermission(context)) {
            nearbyProfileScreenFetchLocation(context, null, latState, lngState, locationLabelState)
        }
    }
    // The form is filled once from the stored profile, or from the account name for a new one.
    LaunchedEffect(myProfile, currentUser) {
        // Keeps the form from being refilled after it was first loaded, even when myProfile emits
        // again after a save.
        if (initialized.value) return@LaunchedEffect
        val p = myProfile
        if (p != null) {
            username.value = p.username
            // An age of 0 or less counts as unset and shows an empty field rather than "0".
            age.value = if (p.age > 0) p.age.toString() else ""
            gender.value = p.gender
            lookingFor.value = p.lookingFor ?: "ALL"
            // A null or non-positive height also shows as empty, so the height field stays
            // optional.
            height.value = p.height?.takeIf { it > 0 }?.toString() ?: ""
            description.value = p.description ?: ""
            hasChildren.value = p.hasChildren ?: ""
            wantsChildren.value = p.wantsChildren ?: ""
            isVisible.value = p.isVisible
            // The stored location holds until a new fix replaces it.
            if (latState.value == 0.0 && lngState.value == 0.0 && (p.lat != 0.0 || p.lng != 0.0)) {
                latState.value = p.lat
                lngState.value = p.lng
                // Shows each stored coordinate with three decimals, the same label format the
                // location fetch uses.
                locationLabelState.value = "%.3f, %.3f".format(p.lat, p.lng)
            }
            initialized.value = true
        } else if (username.value.isEmpty()) {
            username.value = currentUser?.name ?: ""
        }
    }
    // The save runs in the view model; when its loading flag drops, its status is shown.
    LaunchedEffect(vmLoading) {
        // The isSaving check means that loading caused by other work, such as the initial profile
        // load, shows no snackbar.
        if (!vmLoading && isSaving.value) {
            isSaving.value = false
            // Reads the status message at the moment loading ends; if there is none, nothing is
            // shown.
            statusMessage?.let { snackbarHostState.showSnackbar(it) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mein Nearby-Profil") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // Main picture
            Box(
                Modifier
                    .padding(16.dp)
                    .size(140.dp)
                    .align(Alignment.CenterHorizontally)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable {
                        pickTarget.value = -1
                        imagePicker.launch("image/*")
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A newly picked picture takes priority over the stored URL, and a blank stored
                // URL counts as no picture, which shows the add-photo icon.
                val model: Any? = imageUri.value ?: myProfile?.nearbyImageUrl?.takeIf { it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) }
                if (model != null) {
                    AsyncImage(model = model, contentDescription = "Profilfoto", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.AddAPhoto, contentDescription = "Profilfoto wählen", modifier = Modifier.size(40.dp))
                }
            }

            // Gallery slots 1 to 3
            Text("Galerie", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (slot in 0 until 3) {
                    val existing = myProfile?.galleryUrls?.getOrNull(slot)?.takeIf { it.isNotBlank() }
                    // Shows, in order of priority, the newly picked picture, then the stored one
                    // unless it is marked for deletion, and otherwise nothing.
                    val model: Any? = galleryUris[slot].value
                        ?: existing?.takeIf { !galleryDeleted[slot].value }?.let { viewModel.toAbsoluteUrl(it) }
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(0.75f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable {
                                pickTarget.value = slot
                                imagePicker.launch("image/*")
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (model != null) {
                            AsyncImage(model = model, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            IconButton(
                                onClick = {
                                    // A new picture is simply dropped; a stored one is deleted on save.
                                    galleryUris[slot].value = null
                                    if (existing != null) galleryDeleted[slot].value = true
                                },
                                modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
                            ) {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = "Bild entfernen",
                                    tint = Color.White,
                                    modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape),
                                )
                            }
                        } else {
                            Icon(Icons.Default.AddAPhoto, contentDescription = "Bild hinzufügen")
                        }
                    }
                }
            }

            HorizontalDivider()
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it.take(30) },
                    label = { Text("Anzeigename") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = age.value,
                        onValueChange = { age.value = it.filter(Char::isDigit).take(2) },
                        label = { Text("Alter") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = height.value,
                        onValueChange = { height.value = it.filter(Char::isDigit).take(3) },
                        label = { Text("Größe (cm)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                }
                // The first element of each pair is the stored value and the second is the chip
                // label, so "F" is saved while "Frau" is shown.
                NearbyChoiceRow("Ich bin", listOf("M" to "Mann", "F" to "Frau", "D" to "Divers"), gender)
                NearbyChoiceRow("Ich suche", listOf("M" to "Männer", "F" to "Frauen", "D" to "Divers", "ALL" to "Alle"), lookingFor)
                // These values are German words, and they are stored and sent exactly as listed.
                NearbyChoiceRow("Kinder", listOf("Keine Kinder" to "Keine", "Hat Kinder" to "Ja"), hasChildren)
                NearbyChoiceRow("Kinderwunsch", listOf("Ja" to "Ja", "Nein" to "Nein", "Vielleicht" to "Vielleicht"), wantsChildren)
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it.take(500) },
                    label = { Text("Über mich") },
                    minLines = 3,
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            HorizontalDivider()
            NearbyProfileLocationSection(context, locationPermLauncher, latState, lngState, locationLabelState)
            // The map is shown only once a real position exists and disappears again if both
            // coordinates are 0.0.
            if (latState.value != 0.0 || lngState.value != 0.0) {
                NearbyLocationPreview(latState, lngState)
            }
            HorizontalDivider()
            // VisibilityRowContent returns a composable lambda, which is called here right away.
            VisibilityRowContent(isVisible)()
            HorizontalDivider()

            Button(
                onClick = {
                    val ageInt = age.value.toIntOrNull() ?: 0
                    val error = when {
                        username.value.isBlank() -> "Bitte gib einen Anzeigenamen ein."
                        ageInt < 18 -> "Du musst mindestens 18 Jahre alt sein."
                        gender.value.isBlank() -> "Bitte wähle dein Geschlecht."
                        // Saving requires a position, either from the stored profile or from a
                        // fetch.
                        latState.value == 0.0 && lngState.value == 0.0 -> "Bitte lege zuerst deinen Standort fest."
                        else -> null
                    }
                    if (error != null) {
                        // showSnackbar suspends, so it runs in the screen's coroutine scope, and
                        // the return skips the save.
                        scope.launch { snackbarHostState.showSnackbar(error) }
                        return@Button
                    }
                    isSaving.value = true
                    viewModel.updateDatingProfile(
                        username = username.value.trim(),
                        age = ageInt,
                        gender = gender.value,
                        lookingFor = lookingFor.value,
                        lat = latState.value,
                        lng = lngState.value,
                        height = height.value.toIntOrNull() ?: 0,
                        description = description.value.trim(),
                        isVisible = isVisible.value,
                        hasChildren = hasChildren.value,
                        wantsChildren = wantsChildren.value,
                        imageUri = imageUri.value,
                        galleryUri1 = galleryUris[0].value,
                        deleteGallery1 = galleryDeleted[0].value,
                        galleryUri2 = galleryUris[1].value,
                        deleteGallery2 = galleryDeleted[1].value,
                        galleryUri3 = galleryUris[2].value,
                        deleteGallery3 = galleryDeleted[2].value,
                    )
                },
                enabled = !isSaving.value,
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(52.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                // The returned content lambda is called with the button's RowScope as its
                // receiver.
                SaveButtonContent(isSaving)(this)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Small map around the chosen position; only the user sees it, the server gets the coordinates. */
@Composable
private fun NearbyLocationPreview(latState: MutableState<Double>, lngState: MutableState<Double>) {
    val context = LocalContext.current
    // The MapView is created once and kept for as long as this preview stays in the composition;
    // the user agent is set before the view is built.
    val previewMap = remember {
        // The tile servers ask for an identifying user agent.
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            // Multi-touch is off and the zoom is fixed at 13, so the preview only shows the area
            // around the position.
            setMultiTouchControls(false)
            setTilesScaledToDpi(true)
            controller.setZoom(13.0)
        }
    }
    // Runs again whenever either coordinate changes, so the marker follows a newly fetched
    // position.
    LaunchedEffect(latState.value, lngState.value) { updatePreviewMarker(previewMap, latState, lngState) }
    DisposableEffect(previewMap) {
        // Resumes the map when the preview enters the composition and detaches it when the preview
        // leaves, for example when the coordinates go back to 0.0.
        previewMap.onResume()
        onDispose { previewMap.onDetach() }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(160.dp)
            .clip(RoundedCornerShape(12.dp)),
    ) {
        NearbyPreviewMapView(previewMap)
    }
}

/** One single-choice row of chips; the state holds the chosen value (not the label). */
@Composable
private fun NearbyChoiceRow(label: String, options: List<Pair<String, String>>, state: MutableState<String>) {
    Column {
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping the chip that is already selected keeps it selected, so these rows can
            // choose a value but not clear it.
            options.forEach { (value, text) ->
                FilterChip(
                    selected = state.value == value,
                    onClick = { state.value = value },
                    label = { Text(text) },
                )
            }
        }
    }
}

/**
 * Either fine or coarse location is enough for reading the last known position.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Takes the newest last known position of any enabled provider. Without the permission it is
 * asked for first (when a launcher is given); the launcher's result calls this again.
 */
@SuppressLint("MissingPermission")
internal fun nearbyProfileScreenFetchLocation(
    context: Context,
    locationPermLauncher: ManagedActivityResultLauncher<String, Boolean>?,
    latState: MutableState<Double>,
    lngState: MutableState<Double>,
    locationLabelState: MutableState<String>,
) {
    // Without permission, this requests only fine location; with a null launcher it simply
    // returns, leaving state and label unchanged.
    if (!hasLocationPermission(context)) {
        locationPermLauncher?.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }
    // The safe cast turns a missing location service into null, which ends up in the "not
    // available" branch.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    // Only enabled providers are asked, and a provider whose call throws is skipped. The newest
    // fix by time wins, so a network fix one minute old beats a GPS fix ten minutes old.
    val location = lm?.getProviders(true)
        ?.mapNotNull { provider -> runCatching { lm.getLastKnownLocation(provider) }.getOrNull() }
        ?.maxByOrNull { it.time }
    // Null when there is no service, no enabled provider, or no cached fix; the coordinates then
    // keep their previous values.
    if (location == null) {
        locationLabelState.value = "Standort nicht verfügbar. Bitte aktiviere die Ortung."
        return
    }
    // Writing the states recomposes the screen, which shows the map preview and moves its marker
    // to the new position.
    latState.value = location.latitude
    lngState.value = location.longitude
    locationLabelState.value = "%.3f, %.3f".format(location.latitude, location.longitude)
}
