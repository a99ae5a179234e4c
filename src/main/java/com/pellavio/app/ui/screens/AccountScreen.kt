/*
 * Builds the account screen. A scaffold with a back bar passes all profile data and dialog flags
 * to AccountScreenBody, and this screen owns every edit, logout, phone and password dialog. Each
 * dialog has a MutableState<Boolean> flag created in AccountScreen. A section sets the flag to
 * true to open its dialog, and the dialog block here sets it back to false. The change-password
 * flag travels instead through the LocalChangePasswordRequest composition local, which only
 * AccountScreen provides. Profile edits go out through the save callbacks. Phone and password
 * changes call MainViewModel directly and show its reply inside their own dialogs.
 */
package com.pellavio.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material.icons.filled.Password
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.pellavio.app.ui.changePassword
import kotlinx.coroutines.launch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.confirmPhoneNumberChange
import com.pellavio.app.ui.sendPhoneChangeOtp
import com.pellavio.app.ui.theme.topBarTitleColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Account-Seite: eigenes Profil (Bild, Name, Info, Links, Social-Accounts, Lethe-Nummer),
 * Einladungslink mit QR-Code, Einstellungen, Tutorial, Backend-Sicherheit (nur Admins/Moderatoren)
 * und Sitzung. Die Abschnitte zeichnet [AccountScreenBody]; die Bearbeitungsdialoge gehören zu
 * diesem Screen und werden über die show*Dialog-Zustände geöffnet, die der Body nur setzt.
 * Nummernänderung (SMS-Code) läuft direkt über das [viewModel].
 * [onDeleteAccount] und [chatBackgroundUri] kommen von der Route mit, der Body hat für beides keinen
 * Platz; sie bleiben hier ungenutzt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    currentAccountName: String,
    mainFakeNumber: String,
    profileImageUrl: String?,
    inviteLinkUrl: String?,
    inviteLinkError: String?,
    inviteLinkLoading: Boolean,
    profileInfo: String?,
    profileLinks: String?,
    instagram: String?,
    tiktok: String?,
    youtube: String?,
    onSaveNickname: (String) -> Unit,
    onSaveInfo: (String) -> Unit,
    onSaveLinks: (String) -> Unit,
    onSaveInstagram: (String) -> Unit,
    onSaveTiktok: (String) -> Unit,
    onSaveYoutube: (String) -> Unit,
    onPickProfileImage: (Uri) -> Unit,
    onShareInviteLink: () -> Unit,
    onCreateInviteLink: () -> Unit,
    onLogout: (() -> Unit)?,
    onDeleteAccount: (() -> Unit)?,
    isAgeVerified: Boolean,
    datingUsername: String?,
    letheId: String?,
    chatBackgroundUri: String?,
    onNavigateToFreundeWerben: (() -> Unit)?,
    onResetOnboarding: (() -> Unit)?,
    isVerified: Boolean,
    styxBalance: Int,
    onBuyVerification: ((Boolean, String?) -> Unit) -> Unit,
    isAdmin: Boolean,
    isModerator: Boolean,
    adminPanelPasswordSet: Boolean?,
    onLoadAdminPanelPasswordStatus: () -> Unit,
    onSetAdminPanelPassword: (String) -> Unit,
    adminPanelPasswordMessage: String?,
    onClearAdminPanelPasswordMessage: (() -> Unit)?,
    onNavigateToNotifications: (() -> Unit)? = null,
    onSwitchAccount: (() -> Unit)? = null,
) {
    val context = LocalContext.current

    // Each flag is remembered, so it survives recomposition, and the same state object is shared
    // with the sections. A section only sets it to true. The matching dialog's onDismissRequest
    // sets it back to false.
    val showNameDialog = remember { mutableStateOf(false) }
    val showInfoDialog = remember { mutableStateOf(false) }
    val showLinksDialog = remember { mutableStateOf(false) }
    val showInstagramDialog = remember { mutableStateOf(false) }
    val showTiktokDialog = remember { mutableStateOf(false) }
    val showYoutubeDialog = remember { mutableStateOf(false) }
    val showChangePhoneDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showChangePasswordDialog = remember { mutableStateOf(false) }
    val showAdminPanelPasswordDialog = remember { mutableStateOf(false) }
    // The Lethe-number copy tick is held here and passed down. The LetheID, NearbyID and
    // invite-link ticks are local to their sections.
    val copiedNumber = remember { mutableStateOf(false) }
    // The section sets loading to true and clears the message before a purchase. It ends loading
    // and stores the reply's message when the callback answers. Both states live here so they
    // survive the section being recomposed.
    val verificationMessage = remember { mutableStateOf<String?>(null) }
    val verificationLoading = remember { mutableStateOf(false) }

    // "Kopiert"-Haken verschwindet nach zwei Sekunden wieder.
    LaunchedEffect(copiedNumber.value) {
        // The effect is keyed on the flag, so setting it to true starts a fresh two-second wait.
        // Resetting it to false restarts the effect once more, and that run does nothing. A second
        // copy during the wait leaves the value true, so the timer is not restarted.
        if (copiedNumber.value) {
            delay(2000)
            copiedNumber.value = false
        }
    }

    // Der Schutzstatus des Backend-Panels wird nur für Admins und Moderatoren abgefragt.
    LaunchedEffect(isAdmin, isModerator) {
        // Keyed on both role flags, so gaining either role later still triggers the load. Without
        // either role, the status is never requested from here.
        if (isAdmin || isModerator) onLoadAdminPanelPasswordStatus()
    }

    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // Abbrechen der Auswahl liefert null und ändert nichts.
        if (uri != null) onPickProfileImage(uri)
    }

    // Der QR-Code wird nur neu erzeugt, wenn sich der Link ändert, und nicht auf dem Main-Thread.
    val qrBitmap: State<Bitmap?> = produceState<Bitmap?>(initialValue = null, inviteLinkUrl) {
        // produceState restarts whenever inviteLinkUrl changes and cancels a QR build still
        // running for the old link. The value starts as null, so the image appears only after
        // encoding finishes.
        val url = inviteLinkUrl
        // A blank or missing link sets the value back to null and drops the QR of any earlier
        // link. Otherwise a 512-pixel square code is encoded on the Default dispatcher.
        value = if (url.isNullOrBlank()) null else withContext(Dispatchers.Default) { createQrBitmap(url, 512) }
    }

    // The body sits inside a provider of LocalChangePasswordRequest, so the session section can
    // open the password dialog without a parameter. Nullable texts are passed on as empty strings
    // via orEmpty. The purchase callback is wrapped so that a null message from the caller reaches
    // the body as "".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(currentAccountName.ifBlank { "Konto" }) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
    ) { padding ->
        CompositionLocalProvider(LocalChangePasswordRequest provides showChangePasswordDialog) { AccountScreenBody(
            paddingValues = padding,
            onNavigateToNotifications = onNavigateToNotifications,
            onNavigateToFriendeWerben = onNavigateToFreundeWerben,
            onResetOnboarding = onResetOnboarding,
            isAdmin = isAdmin,
            isModerator = isModerator,
            onLogout = onLogout,
            onSwitchAccount = onSwitchAccount,
            letheId = letheId.orEmpty(),
            nearbyUsername = datingUsername.orEmpty(),
            imageLauncher = imageLauncher,
            profileImageUrl = profileImageUrl.orEmpty(),
            ageVerified = isAgeVerified,
            userName = currentAccountName,
            isVerified = isVerified,
            showNameDialog = showNameDialog,
            onBuyVerification = { callback -> onBuyVerification { ok, msg -> callback(ok, msg.orEmpty()) } },
            currentStyx = styxBalance,
            verificationMessage = verificationMessage,
            verificationLoading = verificationLoading,
            userInfo = profileInfo.orEmpty(),
            showInfoDialog = showInfoDialog,
            userLinks = profileLinks.orEmpty(),
            showLinksDialog = showLinksDialog,
            userInstagram = instagram.orEmpty(),
            showInstagramDialog = showInstagramDialog,
            userTiktok = tiktok.orEmpty(),
            showTiktokDialog = showTiktokDialog,
            userYoutube = youtube.orEmpty(),
            showYoutubeDialog = showYoutubeDialog,
            context = context,
            fakeNumber = mainFakeNumber,
            copiedNumber = copiedNumber,
            showChangePhoneDialog = showChangePhoneDialog,
            inviteLinkUrl = inviteLinkUrl.orEmpty(),
            onShareInvite = onShareInviteLink,
            inviteLinkError = inviteLinkError.orEmpty(),
            qrBitmap = qrBitmap,
            onGenerateInvite = onCreateInviteLink,
            inviteLinkLoading = inviteLinkLoading,
            adminPanelPasswordSet = adminPanelPasswordSet,
            showAdminPanelPasswordDialog = showAdminPanelPasswordDialog,
            showLogoutDialog = showLogoutDialog,
        ) }
    }
    if (showChangePasswordDialog.value) {
        // This dialog is opened only through the composition-local flag. Its own state is
        // remembered inside it, so every opening starts with empty fields.
        ChangePasswordDialog(viewModel = viewModel, onDismiss = { showChangePasswordDialog.value = false })
    }

    // ── Dialoge ──────────────────────────────────────────────────────────────
    // Each draft is seeded from the current value when its dialog enters composition, so a
    // cancelled edit is gone the next time the dialog opens.
    if (showNameDialog.value) {
        val newName = remember { mutableStateOf(currentAccountName) }
        AlertDialog(
            onDismissRequest = { showNameDialog.value = false },
            title = { Text("Name ändern") },
            text = { NewNameField(newName) },
            confirmButton = { NameDialogConfirmButton(newName, showNameDialog, onSaveNickname) },
            dismissButton = { NameDialogCancelButton(showNameDialog) },
        )
    }
    if (showInfoDialog.value) {
        val newInfo = remember { mutableStateOf(profileInfo.orEmpty()) }
        // Each helper here returns a composable lambda, and the trailing () invokes it in place.
        // The draft state and the flag are handed to the helpers so that the save button can write
        // the draft and close the dialog.
        AlertDialog(
            onDismissRequest = { showInfoDialog.value = false },
            title = { Text("Info bearbeiten") },
            text = { AccountScreenInfoField(newInfo)() },
            confirmButton = { AccountScreenInfoSaveButton(onSaveInfo, newInfo, showInfoDialog)() },
            dismissButton = { AccountScreenInfoCancelButton(showInfoDialog)() },
        )
    }
    if (showLinksDialog.value) {
        val newLink = remember { mutableStateOf(profileLinks.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showLinksDialog.value = false },
            title = { Text("Link bearbeiten") },
            text = { AccountScreenLinksField(newLink)() },
            confirmButton = { AccountScreenLinksSaveButton(onSaveLinks, newLink, showLinksDialog)() },
            dismissButton = { AccountScreenLinksCancelButton(showLinksDialog)() },
        )
    }
    if (showInstagramDialog.value) {
        val newVal = remember { mutableStateOf(instagram.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showInstagramDialog.value = false },
            title = { Text("Instagram") },
            text = { InstagramInputField(newVal)() },
            confirmButton = { InstagramSaveButton(onSaveInstagram, newVal, showInstagramDialog)() },
            dismissButton = { InstagramCancelButton(showInstagramDialog)() },
        )
    }
    if (showTiktokDialog.value) {
        val newVal = remember { mutableStateOf(tiktok.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showTiktokDialog.value = false },
            title = { Text("TikTok") },
            text = { TiktokInputField(newVal)() },
            confirmButton = { TiktokSaveButton(onSaveTiktok, newVal, showTiktokDialog)() },
            dismissButton = { TiktokCancelButton(showTiktokDialog)() },
        )
    }
    if (showYoutubeDialog.value) {
        val newVal = remember { mutableStateOf(youtube.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showYoutubeDialog.value = false },
            title = { Text("YouTube") },
            text = {
                OutlinedTextField(
                    value = newVal.value,
                    onValueChange = { newVal.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Kanal") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
            },
            confirmButton = { YoutubeSaveButton(onSaveYoutube, newVal, showYoutubeDialog)() },
            dismissButton = { YoutubeCancelButton(showYoutubeDialog)() },
        )
    }
    if (showChangePhoneDialog.value) {
        // ChangePhoneDialog keeps all its state inside itself. It leaves composition when the flag
        // turns false, so a reopened dialog always starts again at the number step.
        ChangePhoneDialog(viewModel = viewModel, onDismiss = { showChangePhoneDialog.value = false })
    }
    if (showLogoutDialog.value) {
        // AccountScreenLogoutButton receives the nullable onLogout. The session section offers the
        // logout entry only when onLogout is not null.
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("Abmelden?") },
            text = { Text("Du wirst auf diesem Gerät abgemeldet. Deine Chats bleiben auf dem Server gespeichert.") },
            confirmButton = { AccountScreenLogoutButton(onLogout, showLogoutDialog)() },
            dismissButton = { AccountScreenLogoutCancelButton(showLogoutDialog)() },
        )
    }
    if (showAdminPanelPasswordDialog.value) {
        // Both password fields start empty on every opening.
        val newPw = remember { mutableStateOf("") }
        val confirmPw = remember { mutableStateOf("") }
        // pwValid is recomputed from the new password on each recomposition. It goes both to the
        // fields, for feedback, and to the set button, for enabling.
        val pwValid = isValidAdminPanelPassword(newPw.value)
        // The title tests adminPanelPasswordSet == true because the value is nullable, so both
        // "unknown" (null) and false show the "festlegen" title. Dismissing also asks the caller
        // to clear the server message, if that callback exists.
        AlertDialog(
            onDismissRequest = {
                showAdminPanelPasswordDialog.value = false
                onClearAdminPanelPasswordMessage?.invoke()
            },
            title = { Text(if (adminPanelPasswordSet == true) "Panel-Passwort ändern" else "Panel-Passwort festlegen") },
            text = { AdminPanelPasswordFields(newPw, confirmPw, pwValid, adminPanelPasswordMessage) },
            // The dialog stays open, so the server's answer appears as message below the fields.
            confirmButton = { AdminPasswordSetButton(onSetAdminPanelPassword, pwValid, newPw, confirmPw) },
            dismissButton = { ClearPasswordMessageButton(onClearAdminPanelPasswordMessage, showAdminPanelPasswordDialog) },
        )
    }
}

/** Regel des Backend-Panel-Passworts: mindestens 12 Zeichen und mindestens ein Sonderzeichen. */
internal fun isValidAdminPanelPassword(password: String): Boolean =
    password.length >= 12 && password.any { !it.isLetterOrDigit() && !it.isWhitespace() }

/** Erzeugt den QR-Code eines Textes als quadratisches Schwarz-Weiß-Bitmap. */
internal fun createQrBitmap(text: String, size: Int): Bitmap {
    // MARGIN 1 leaves a one-module quiet zone around the code. The bitmap then uses the matrix's
    // own width and height rather than size, so the pixel array always matches what the writer
    // returned.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are stored row by row. Index i maps to column i % width and row i / width, so with a
    // width of 512, i = 1025 is column 1 of row 2. Set modules become black and all others white.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) AndroidColor.BLACK else AndroidColor.WHITE
    }
    // ARGB_8888 stores every pixel as a full 32-bit colour, which matches the ARGB ints in the
    // array.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/** Legt einen Text in die Zwischenablage. */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The label only names the clip. Pasting inserts just the text.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

// ── Abschnitte des Bodys ─────────────────────────────────────────────────────

/**
 * Profil-Sektion: Bild mit Bearbeiten-Knopf, Name mit Verifizierungshaken oder Kaufknopf und die
 * Einträge für Info, Link, Social-Accounts, LetheID, NearbyID, Lethe-Nummer und Altersnachweis.
 */
@Composable
internal fun ColumnScope.AccountProfileSection(
    letheId: String,
    nearbyUsername: String,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    profileImageUrl: String,
    ageVerified: Boolean,
    userName: String,
    isVerified: Boolean,
    showNameDialog: MutableState<Boolean>,
    onBuyVerification: ((Boolean, String) -> Unit) -> Unit,
    currentStyx: Int,
    verificationMessage: MutableState<String?>,
    verificationLoading: MutableState<Boolean>,
    userInfo: String,
    showInfoDialog: MutableState<Boolean>,
    userLinks: String,
    showLinksDialog: MutableState<Boolean>,
    userInstagram: String,
    showInstagramDialog: MutableState<Boolean>,
    userTiktok: String,
    showTiktokDialog: MutableState<Boolean>,
    userYoutube: String,
    showYoutubeDialog: MutableState<Boolean>,
    context: Context,
    fakeNumber: String,
    copiedNumber: MutableState<Boolean>,
    showChangePhoneDialog: MutableState<Boolean>,
) {
    // These two ticks are local to this section and clear themselves two seconds after being set,
    // just like the screen-level copiedNumber.
    val copiedLethe = remember { mutableStateOf(false) }
    val copiedNearby = remember { mutableStateOf(false) }
    LaunchedEffect(copiedLethe.value) { if (copiedLethe.value) { delay(2000); copiedLethe.value = false } }
    LaunchedEffect(copiedNearby.value) { if (copiedNearby.value) { delay(2000); copiedNearby.value = false } }

    // Kopf: Bild und Name
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // BottomEnd alignment places the 36 dp picker button over the lower-right corner of the 96
        // dp picture.
        Box(contentAlignment = Alignment.BottomEnd) {
            // With a URL the remote picture is shown; otherwise a camera placeholder appears.
            // Tapping either one opens the same image picker as the small button.
            if (profileImageUrl.isNotBlank()) {
                AsyncImage(
                    model = profileImageUrl,
                    contentDescription = stringResource(R.string.profile_picture_cd),
                    modifier = Modifier.size(96.dp).clip(CircleShape).clickable { imageLauncher.launch("image/*") },
                )
            } else {
                Box(
                    modifier = Modifier.size(96.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .clickable { imageLauncher.launch("image/*") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.PhotoCamera,
                        contentDescription = stringResource(R.string.profile_picture_cd),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.size(36.dp),
                    )
                }
            }
            Box(Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant)) {
                ImagePickerButton(imageLauncher)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to the profile_unknown string and is cut to one line with an
            // ellipsis.
            Text(
                text = userName.ifBlank { stringResource(R.string.profile_unknown) },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (isVerified) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Default.Verified, contentDescription = "Verifiziert", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
            }
            IconButton(onClick = { showNameDialog.value = true }) {
                Icon(Icons.Default.Edit, contentDescription = "Name ändern", modifier = Modifier.size(18.dp))
            }
        }
        // The purchase offer appears only for accounts that are not verified. The price is fixed
        // text; the balance comes from styxBalance.
        if (!isVerified) {
            Spacer(Modifier.height(4.dp))
            Text(
                "Verifizierungshaken für 5000 Styx · Guthaben: $currentStyx Styx",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // Loading goes to true and the old message is cleared before the request. The callback
            // ends loading and stores the message whatever the success flag says. enabled =
            // !loading blocks a second tap until that answer arrives.
            Button(
                onClick = {
                    verificationLoading.value = true
                    verificationMessage.value = null
                    onBuyVerification { _, msg ->
                        verificationLoading.value = false
                        verificationMessage.value = msg
                    }
                },
                enabled = !verificationLoading.value,
                content = { with(VerificationButtonContent(verificationLoading)) { invoke() } },
            )
        }
        // This sits outside the if, so a purchase reply stays visible after isVerified turns true.
        verificationMessage.value?.let { msg ->
            Spacer(Modifier.height(6.dp))
            Text(msg, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
    }
    HorizontalDivider()
    SettingsItem(
        icon = Icons.Default.Info,
        title = "Info",
        subtitle = userInfo.ifBlank { "Erzähl etwas über dich" },
        onClick = { showInfoDialog.value = true },
        trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
    )
    HorizontalDivider()
    SettingsItem(
        icon = Icons.Default.Link,
        title = "Link",
        subtitle = userLinks.ifBlank { "Keine Links" },
        onClick = { showLinksDialog.value = true },
        trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
    )
    HorizontalDivider()
    // Instagram and TikTok add an "@" prefix, so a stored "example" shows as "@example". YouTube
    // shows its value unchanged.
    SettingsItem(
        icon = Icons.Default.PhotoCamera,
        title = "Instagram",
        subtitle = if (userInstagram.isBlank()) "Nicht verknüpft" else "@$userInstagram",
        onClick = { showInstagramDialog.value = true },
        trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
    )
    HorizontalDivider()
    SettingsItem(
        icon = Icons.Default.MusicNote,
        title = "TikTok",
        subtitle = if (userTiktok.isBlank()) "Nicht verknüpft" else "@$userTiktok",
        onClick = { showTiktokDialog.value = true },
        trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
    )
    HorizontalDivider()
    SettingsItem(
        icon = Icons.Default.PlayCircle,
        title = "YouTube",
        subtitle = userYoutube.ifBlank { "Nicht verknüpft" },
        onClick = { showYoutubeDialog.value = true },
        trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
    )
    // The LetheID and NearbyID rows appear only when their value is not blank. A tap copies the
    // value and shows the tick for two seconds.
    if (letheId.isNotBlank()) {
        HorizontalDivider()
        SettingsItem(
            icon = Icons.Default.Badge,
            title = "LetheID",
            subtitle = letheId,
            onClick = {
                copyToClipboard(context, "LetheID", letheId)
                copiedLethe.value = true
            },
            trailing = { CopiedLetheIcon(copiedLethe)() },
        )
    }
    if (nearbyUsername.isNotBlank()) {
        HorizontalDivider()
        SettingsItem(
            icon = Icons.Default.Favorite,
            title = "NearbyID",
            subtitle = nearbyUsername,
            onClick = {
                copyToClipboard(context, "NearbyID", nearbyUsername)
                copiedNearby.value = true
            },
            trailing = { CopiedNearbyIcon(copiedNearby)() },
        )
    }
    HorizontalDivider()
    // A tap copies the number only when it is not blank. A blank number shows "—", and tapping it
    // does nothing. The edit icon opens the phone dialog whether or not there is a number.
    SettingsItem(
        icon = Icons.Default.Phone,
        title = "Lethe-Nummer",
        subtitle = fakeNumber.ifBlank { "—" },
        onClick = {
            if (fakeNumber.isNotBlank()) {
                copyToClipboard(context, "Lethe-Nummer", fakeNumber)
                copiedNumber.value = true
            }
        },
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CopiedNumberIcon(copiedNumber)()
                IconButton(onClick = { showChangePhoneDialog.value = true }) {
                    Icon(Icons.Default.Edit, contentDescription = "Telefonnummer ändern")
                }
            }
        },
    )
    HorizontalDivider()
    // There is no onClick, so the age row is for display only.
    SettingsItem(
        icon = Icons.Default.VerifiedUser,
        title = "Altersnachweis",
        subtitle = if (ageVerified) "Alter verifiziert (18+)" else "Nicht verifiziert",
    )
}

/**
 * Einladungs-Sektion: ohne Link ein Knopf zum Erstellen, mit Link der Link zum Kopieren, sein
 * QR-Code und ein Teilen-Knopf. Fehler des Erstellens stehen darunter.
 */
@Composable
internal fun ColumnScope.AccountInvitationSection(
    inviteLinkUrl: String,
    onShareInvite: () -> Unit,
    inviteLinkError: String,
    qrBitmap: State<Bitmap?>,
    onGenerateInvite: () -> Unit,
    inviteLinkLoading: Boolean,
    context: Context,
) {
    val copiedLink = remember { mutableStateOf(false) }
    LaunchedEffect(copiedLink.value) { if (copiedLink.value) { delay(2000); copiedLink.value = false } }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no link, only the create button shows. With a link, the screen shows a copy row,
        // the QR code, a share button and a button to make a new link.
        if (inviteLinkUrl.isBlank()) {
            Text(
                "Erstelle einen persönlichen Einladungslink für Freunde.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // While inviteLinkLoading is true, the button shows a spinner and cannot be tapped
            // again.
            Button(onClick = onGenerateInvite, enabled = !inviteLinkLoading) {
                if (inviteLinkLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text("Einladungslink erstellen")
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable {
                        copyToClipboard(context, "Einladungslink", inviteLinkUrl)
                        copiedLink.value = true
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    inviteLinkUrl,
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                CopiedLinkIcon(copiedLink)()
            }
            // qrBitmap stays null until produceState finishes encoding, so the link can show
            // briefly without its QR code.
            qrBitmap.value?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "QR-Code des Einladungslinks",
                    modifier = Modifier.size(180.dp).clip(RoundedCornerShape(8.dp)),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onShareInvite) {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Teilen")
                }
                // "Neuer Link" calls the same create callback. It is disabled while loading, but
                // the share button is not.
                OutlinedButton(onClick = onGenerateInvite, enabled = !inviteLinkLoading) { Text("Neuer Link") }
            }
        }
        // The error is shown below either state, so after a failed regeneration the old link stays
        // visible above the error.
        if (inviteLinkError.isNotBlank()) {
            Text(inviteLinkError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Tutorial-Sektion: setzt die Tipps des Onboardings zurück. */
@Composable
internal fun ColumnScope.AccountTutorialSection(onResetOnboarding: () -> Unit) {
    // ResetOnboardingSettingsSection builds the content, and invoke() runs it in place within this
    // section.
    with(ResetOnboardingSettingsSection(onResetOnboarding)) { invoke() }
}

/**
 * Backend-Sicherheit: zeigt, ob das zusätzliche Panel-Passwort gesetzt ist (null = noch unbekannt),
 * und öffnet den Dialog zum Setzen.
 */
@Composable
internal fun ColumnScope.AccountBackendSecuritySection(
    isAdminPanelPasswordSet: Boolean?,
    onSetAdminPanelPasswordClick: () -> Unit,
) {
    // The when covers all three values of the nullable flag. Null means the status has not been
    // loaded yet.
    SettingsItem(
        icon = Icons.Default.AdminPanelSettings,
        title = "Panel-Passwort",
        subtitle = when (isAdminPanelPasswordSet) {
            true -> "Gesetzt – das Backend-Panel fragt es zusätzlich ab"
            false -> "Nicht gesetzt – tippen zum Festlegen"
            null -> "Status wird geladen …"
        },
        onClick = onSetAdminPanelPasswordClick,
        trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
    )
}

/** Sitzungs-Sektion: Konto wechseln und Abmelden (mit Rückfrage über [showLogoutDialog]). */
@Composable
internal fun ColumnScope.AccountSessionSection(
    onSwitchAccount: (() -> Unit)?,
    onLogout: (() -> Unit)?,
    showLogoutDialog: MutableState<Boolean>,
) {
    // The current value is not null only inside AccountScreen's provider. Anywhere else, the
    // password entry and its divider are skipped.
    LocalChangePasswordRequest.current?.let { showChangePasswordDialog ->
        SettingsItem(
            icon = Icons.Default.Password,
            title = "Passwort ändern",
            subtitle = "Ein neues Passwort für dein Konto festlegen",
            onClick = { showChangePasswordDialog.value = true },
        )
        HorizontalDivider()
    }
    if (onSwitchAccount != null) {
        SettingsItem(
            icon = Icons.Default.SwapHoriz,
            title = "Konto wechseln",
            subtitle = "Zu einem anderen gespeicherten Konto wechseln",
            onClick = onSwitchAccount,
            trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
        )
        // The divider is drawn only when a logout entry follows, so no line is left hanging below
        // "Konto wechseln".
        if (onLogout != null) HorizontalDivider()
    }
    if (onLogout != null) {
        SettingsItem(
            icon = Icons.AutoMirrored.Filled.Logout,
            title = stringResource(R.string.account_logout_confirm),
            subtitle = "Auf diesem Gerät abmelden",
            onClick = { showLogoutDialog.value = true },
        )
    }
}

/**
 * Dialog zum Ändern der Telefonnummer: erst die neue Nummer (E.164), dann der per SMS gesendete
 * Code. Ergebnis und Fehler des Servers stehen im Dialog.
 */
@Composable
private fun ChangePhoneDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val codeSent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // The number must be a "+" followed by a non-zero digit and then 6 to 14 more digits, so 7 to
    // 15 digits in all. "+4917612345678" has 13 digits and passes, but "+0176…" fails.
    val phoneValid = phone.value.trim().matches(Regex("^\\+[1-9]\\d{6,14}$"))

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Telefonnummer ändern") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field locks once the code has been sent, so the number used for confirmation
                // is the same one the code went to.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !codeSent.value && !busy.value,
                    label = { Text("Neue Nummer (z. B. +4917612345678)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(12.dp),
                )
                if (codeSent.value) {
                    // Non-digits are dropped as the user types, so pasting "12 34" stores "1234".
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { v -> code.value = v.filter { it.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = { Text(stringResource(R.string.login_verification_code_label)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        shape = RoundedCornerShape(12.dp),
                    )
                }
                if (busy.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                message.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            if (!codeSent.value) {
                // A failed send leaves codeSent false, so the number can be edited and sent again.
                // The reply message is shown either way.
                Button(
                    onClick = {
                        busy.value = true
                        viewModel.sendPhoneChangeOtp(phone.value.trim()) { ok, msg ->
                            busy.value = false
                            message.value = msg
                            if (ok) codeSent.value = true
                        }
                    },
                    enabled = phoneValid && !busy.value,
                ) { Text("Code senden") }
            } else {
                // Needs at least 4 digits. On success the dialog closes through onDismiss; on
                // failure it stays open with the server's message.
                Button(
                    onClick = {
                        busy.value = true
                        viewModel.confirmPhoneNumberChange(phone.value.trim(), code.value) { ok, msg ->
                            busy.value = false
                            message.value = msg
                            if (ok) onDismiss()
                        }
                    },
                    enabled = code.value.length >= 4 && !busy.value,
                ) { Text("Bestätigen") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}

/** Schalter des Dialogs "Passwort ändern": AccountScreen stellt ihn bereit, die Sitzungs-Sektion zeigt den Eintrag. */
internal val LocalChangePasswordRequest = staticCompositionLocalOf<MutableState<Boolean>?> { null }

/**
 * Dialog zum Ändern des Passworts: das bisherige und zweimal das neue (mindestens 12 Zeichen mit
 * einem Sonderzeichen, wie bei der Registrierung). Die Antwort des Servers steht im Dialog.
 */
@Composable
private fun ChangePasswordDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    // The coroutine belongs to this dialog's composition and is cancelled if the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    val confirmPw = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // Any character that is neither a letter nor a digit counts as special, whitespace included.
    // So eleven letters followed by a space pass this check.
    val newValid = newPw.value.length >= 12 && newPw.value.any { !it.isLetterOrDigit() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Passwort ändern") },
        text = {
            Column {
                OutlinedTextField(value = current.value, onValueChange = { current.value = it }, label = { Text("Bisheriges Passwort") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                // isError is only set once something has been typed, so an empty field is not
                // marked red.
                OutlinedTextField(value = newPw.value, onValueChange = { newPw.value = it }, label = { Text("Neues Passwort") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), isError = newPw.value.isNotEmpty() && !newValid)
                OutlinedTextField(value = confirmPw.value, onValueChange = { confirmPw.value = it }, label = { Text("Neues Passwort wiederholen") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                if (newPw.value.isNotEmpty() && !newValid) Text("Mindestens 12 Zeichen, davon ein Sonderzeichen", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                result.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        // After changePassword returns, busy goes back to false and the dialog
                        // shows whatever viewModel.statusMessage holds at that moment. The button
                        // additionally needs a current password and a matching repeat.
                        viewModel.changePassword(current.value, newPw.value)
                        busy.value = false
                        result.value = viewModel.statusMessage.value
                    }
                },
                enabled = !busy.value && current.value.isNotBlank() && newValid && newPw.value == confirmPw.value,
            ) { Text("Ändern") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
}
