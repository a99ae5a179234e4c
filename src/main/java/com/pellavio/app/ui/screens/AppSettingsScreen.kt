/*
 * Builds the app settings page. It collects view-model flows and user preferences, keeps every
 * dialog flag and text field in remembered state, and hands those states to
 * AppSettingsScreenLambda, which receives the same dialog flags that the dialogs below read.
 * Backup export and import work in two steps: the password is first stored in
 * pendingBackupPassword, then a file or account picker is launched, and its result callback takes
 * the password back and starts the work in the view model's scope. The Nextcloud path skips the
 * picker: it writes the backup to the cache and uploads it with an HTTP PUT through
 * uploadToNextcloud. Results come back as (ok, message) callbacks that reportBackupResult turns
 * into snackbars. The internal ColumnScope functions at the end pass their arguments on, in order,
 * to other section composables.
 */
package com.pellavio.app.ui.screens

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.pellavio.app.R
import com.pellavio.app.data.BackupManager
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.push.PushTransport
import com.pellavio.app.ui.KeyBackupInfo
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.SetScreenshotNoticesEnabledCoroutine
import com.pellavio.app.ui.buyStealthScreenshotsRequest
import com.pellavio.app.ui.importFullBackup
import com.pellavio.app.ui.loadKeyBackupInfo
import com.pellavio.app.ui.loadStealthScreenshots
import com.pellavio.app.ui.restoreKeysFromBackup
import com.pellavio.app.ui.runFullBackupExport
import com.pellavio.app.ui.runGoogleDriveExport
import com.pellavio.app.ui.setChatBackup
import com.pellavio.app.ui.setEnterToSend
import com.pellavio.app.ui.setMediaEncryption
import com.pellavio.app.ui.theme.topBarTitleColor
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * App-Einstellungen: Drehscheibe zu den übrigen Einstellungsseiten und Ort der Chat-Schalter
 * (Enter zum Senden, Screenshot-Meldungen, Chat-Backup, Medienverschlüsselung) sowie der
 * Datensicherung (Backup-Datei exportieren/importieren, Schlüssel sichern/wiederherstellen).
 * Den scrollbaren Inhalt zeichnet [AppSettingsScreenLambda]; die Dialoge gehören zu diesem Screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSettingsScreen(
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    onNavigateBack: () -> Unit,
    pushChoiceAvailable: Boolean,
    onPushTransportChange: (PushTransport.Mode) -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToAudio: () -> Unit,
    onNavigateToMyMusic: () -> Unit,
    onNavigateToDesign: () -> Unit,
    onNavigateToPrivacy: () -> Unit,
    onNavigateToTor: () -> Unit,
    onNavigateToDecentralized: () -> Unit,
    onNavigateToAppEdit: () -> Unit,
    onNavigateToMultiAccount: () -> Unit,
    onNavigateToFamily: () -> Unit,
    onNavigateToLogViewer: () -> Unit,
) {
    // The context is needed so that PushTransport.mode can look up the current push mode at first
    // composition.
    val context = LocalContext.current
    // This scope is tied to the composition; preference switches and snackbars launch in it and
    // stop when the page leaves, while backups use viewModelScope instead.
    val scope = rememberCoroutineScope()
    // One remembered host serves every snackbar on the page: backup results and failed purchases.
    val snackbarHostState = remember { SnackbarHostState() }
    // Reading userPrefs.value during composition makes the page recompose whenever the preferences
    // state changes, so the switches reflect the stored values.
    val prefs = userPrefs.value
    // collectAsState turns each view-model flow into Compose state; a new progress value,
    // key-backup info or screenshot count recomposes the page.
    val chatBackupProgress by viewModel.chatBackupProgress.collectAsState()
    val backupProgress by viewModel.backupProgress.collectAsState()
    val keyBackupInfo by viewModel.keyBackupInfo.collectAsState()
    val stealthScreenshots by viewModel.stealthScreenshots.collectAsState()

    // LaunchedEffect(Unit) runs its block once when the page enters composition, not on each
    // recomposition, so the key-backup info is loaded once per visit.
    LaunchedEffect(Unit) { viewModel.loadKeyBackupInfo() }
    // A separate effect, so this load runs in its own coroutine and does not wait for
    // loadKeyBackupInfo to finish.
    LaunchedEffect(Unit) { viewModel.loadStealthScreenshots() }

    // remember reads PushTransport.mode only at first composition; after that, the shown mode
    // changes only when code holding this state writes to it.
    val pushMode = remember { mutableStateOf(PushTransport.mode(context)) }
    val showPushTransportDialog = remember { mutableStateOf(false) }
    val showChatBackupConsentDialog = remember { mutableStateOf(false) }
    val exportPassword = remember { mutableStateOf("") }
    val exportPasswordConfirm = remember { mutableStateOf("") }
    val showExportDialog = remember { mutableStateOf(false) }
    // The export destination starts as LOCAL_FILE and keeps the last choice while the page stays
    // composed, also across closing and reopening the export dialog.
    val exportDestination = remember { mutableStateOf(BackupManager.BackupDestination.LOCAL_FILE) }
    // The Nextcloud fields live here rather than in the dialog body, so text already entered
    // survives switching the destination away from Nextcloud and back.
    val nextcloudUrl = remember { mutableStateOf("") }
    val nextcloudUser = remember { mutableStateOf("") }
    val nextcloudPassword = remember { mutableStateOf("") }
    val importPassword = remember { mutableStateOf("") }
    val showImportDialog = remember { mutableStateOf(false) }
    val backupPassphrase = remember { mutableStateOf("") }
    val backupPassphraseConfirm = remember { mutableStateOf("") }
    val showBackupDialog = remember { mutableStateOf(false) }
    val restorePassphrase = remember { mutableStateOf("") }
    val showRestoreDialog = remember { mutableStateOf(false) }
    // keyBackupLoading is shared by the key backup and key restore dialogs; while it is true,
    // neither dialog can be dismissed by an outside tap or the back press.
    val keyBackupLoading = remember { mutableStateOf(false) }
    // Holds the text of the last key backup or restore result, or null when there is none;
    // keyBackupResultText sets it back to null.
    val keyBackupResultMessage = remember { mutableStateOf<String?>(null) }
    // Password of an export or import that waits for the file or account picker.
    val pendingBackupPassword = remember { mutableStateOf<String?>(null) }

    // Backups run in the view model's scope, so leaving the page does not cancel them; their
    // outcome comes back as a snackbar while the page is shown. A failure shows the flow's own
    // message; a success shows [successText], or the flow's message where none is given.
    fun reportBackupResult(successText: String?): (Boolean, String) -> Unit = { ok, msg ->
        val text = if (ok) successText ?: msg else msg
        scope.launch { snackbarHostState.showSnackbar(text) }
    }

    // CreateDocument asks the user where to save a new file and under what name; the string passed
    // to launch is the suggested name.
    val exportFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri: Uri? ->
        val pw = pendingBackupPassword.value
        // The password is cleared before the outcome is checked, so a cancelled picker also drops
        // it and no later result can reuse it.
        pendingBackupPassword.value = null
        // A cancelled picker gives a null uri and nothing runs; a null password means
        // onExportBackup had not stored one.
        if (uri != null && pw != null) {
            // With successText given, a success shows "Backup gespeichert" whatever message the
            // export returns.
            viewModel.viewModelScope.launch { viewModel.runFullBackupExport(pw, uri, reportBackupResult("Backup gespeichert")) }
        }
    }
    // Receives the result of the system account chooser built in onExportBackup; the chosen
    // account arrives as name and type extras.
    val driveAccountLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pw = pendingBackupPassword.value
        pendingBackupPassword.value = null
        // Both extras are read through a possibly null result intent, so a chooser closed without
        // data yields nulls rather than throwing.
        val name = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val type = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
        // All four conditions must hold: RESULT_OK, a stored password, and both account extras; if
        // any is missing, the export does not start and no snackbar appears.
        if (result.resultCode == Activity.RESULT_OK && pw != null && name != null && type != null) {
            // Passing null as successText makes a success show the message from
            // runGoogleDriveExport itself.
            viewModel.viewModelScope.launch { viewModel.runGoogleDriveExport(pw, Account(name, type), reportBackupResult(null)) }
        }
    }
    // OpenDocument lets the user pick an existing file; the array passed to launch lists the MIME
    // types offered, here every type.
    val importFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        val pw = pendingBackupPassword.value
        pendingBackupPassword.value = null
        if (uri != null && pw != null) {
            // The import runs with the password typed in the import dialog; a success shows the
            // fixed text "Backup wiederhergestellt".
            viewModel.viewModelScope.launch { viewModel.importFullBackup(pw, uri, reportBackupResult("Backup wiederhergestellt")) }
        }
    }

    // The password is stored first and the picker launched second: the picker result arrives later
    // in a separate callback, which can only find the password through pendingBackupPassword.
    val onExportBackup: (String, BackupManager.BackupDestination) -> Unit = { password, destination ->
        pendingBackupPassword.value = password
        when (destination) {
            // newChooseAccountIntent with only the "com.google" account type limits the chooser to
            // accounts of that type; every other argument is left null.
            BackupManager.BackupDestination.GOOGLE_DRIVE -> driveAccountLauncher.launch(
                AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
            )
            // The Nextcloud destination has its own callback; anything else is written to a file.
            else -> exportFileLauncher.launch("lethe_backup_${System.currentTimeMillis()}.lethe")
        }
    }
    // The Nextcloud export needs no picker, so the password and server credentials go straight
    // into exportBackupToNextcloud, launched in viewModelScope.
    val onExportBackupNextcloud: (String, String, String, String) -> Unit = { password, url, user, ncPassword ->
        viewModel.viewModelScope.launch {
            // On success, the snackbar shows the fixed upload text, not the file address that
            // uploadToNextcloud returns.
            exportBackupToNextcloud(viewModel, password, url, user, ncPassword, reportBackupResult("Backup nach Nextcloud hochgeladen"))
        }
    }
    // Same two-step order as the export: the password is stored before the file picker opens, and
    // importFileLauncher's callback reads and clears it.
    val onImportBackup: (String) -> Unit = { password ->
        pendingBackupPassword.value = password
        importFileLauncher.launch(arrayOf("*/*"))
    }
    // orEmpty turns a null message from backupKeys into an empty string, so the callback always
    // receives a String.
    val onBackupKeys: (String, (Boolean, String) -> Unit) -> Unit = { passphrase, callback ->
        viewModel.backupKeys(passphrase, false) { ok, msg -> callback(ok, msg.orEmpty()) }
    }
    // The restore is started in viewModelScope on Dispatchers.IO, so leaving the page does not
    // cancel it and it starts off the main thread.
    val onRestoreKeys: (String, (Boolean, String) -> Unit) -> Unit = { passphrase, callback ->
        viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.restoreKeysFromBackup(passphrase, callback) }
    }
    // Kept as a named value because two places use it: the chat switch in the page content and the
    // confirm button of the consent dialog.
    val onChatBackupChange: (Boolean) -> Unit = { enabled ->
        // Switching off cancels a running backfill; the job of switching on is kept so that it
        // can be cancelled that way.
        val job = viewModel.viewModelScope.launch { setChatBackup(viewModel, enabled) }
        if (enabled) viewModel.chatBackupBackfillJob = job
    }

    // The Scaffold hosts the snackbars; AppSettingsScreenLambda builds the content object, which
    // is then called with the Scaffold's padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.app_settings_back_cd))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        AppSettingsScreenLambda(
            pushChoiceAvailable = pushChoiceAvailable,
            onPushTransportChange = onPushTransportChange,
            onNavigateToNotifications = onNavigateToNotifications,
            pushMode = pushMode,
            showPushTransportDialog = showPushTransportDialog,
            enterToSend = prefs.enterToSend,
            screenshotNoticesEnabled = prefs.screenshotNotices,
            chatBackupEnabled = prefs.chatBackupEnabled,
            chatBackupProgress = chatBackupProgress,
            mediaEncryptionEnabled = prefs.mediaEncryptionEnabled,
            onNavigateToAudio = onNavigateToAudio,
            onNavigateToMyMusic = onNavigateToMyMusic,
            onEnterToSendChange = { enabled -> scope.launch { viewModel.setEnterToSend(enabled) } },
            onScreenshotNoticesChange = { enabled -> scope.launch { SetScreenshotNoticesEnabledCoroutine(viewModel, enabled).invoke() } },
            onChatBackupChange = onChatBackupChange,
            showChatBackupConsentDialog = showChatBackupConsentDialog,
            onMediaEncryptionChange = { enabled -> scope.launch { viewModel.setMediaEncryption(enabled) } },
            stealthScreenshots = stealthScreenshots,
            onBuyStealthScreenshots = {
                scope.launch { viewModel.buyStealthScreenshotsRequest { ok, _, error -> if (!ok && error != null) scope.launch { snackbarHostState.showSnackbar(error) } } }
            },
            onNavigateToDesign = onNavigateToDesign,
            onNavigateToPrivacy = onNavigateToPrivacy,
            onNavigateToTor = onNavigateToTor,
            onNavigateToDecentralized = onNavigateToDecentralized,
            onNavigateToAppEdit = onNavigateToAppEdit,
            onNavigateToMultiAccount = onNavigateToMultiAccount,
            backupProgress = backupProgress,
            onNavigateToFamily = onNavigateToFamily,
            onNavigateToLogViewer = onNavigateToLogViewer,
            exportPassword = exportPassword,
            exportPasswordConfirm = exportPasswordConfirm,
            showExportDialog = showExportDialog,
            importPassword = importPassword,
            showImportDialog = showImportDialog,
            backupPassphrase = backupPassphrase,
            backupPassphraseConfirm = backupPassphraseConfirm,
            showBackupDialog = showBackupDialog,
            restorePassphrase = restorePassphrase,
            showRestoreDialog = showRestoreDialog,
            keyBackupInfo = keyBackupInfo,
            keyBackupResultMessage = keyBackupResultMessage,
        )(padding)
    }

    // The dialogs sit after the Scaffold, and each is shown only while its flag is true. The same
    // MutableState flags are handed to the content above, and any write to a flag opens or closes
    // its dialog on the next recomposition.
    if (showChatBackupConsentDialog.value) {
        // Dismissing by an outside tap or the back press only clears the flag and calls no chat
        // backup callback.
        AlertDialog(
            onDismissRequest = { showChatBackupConsentDialog.value = false },
            icon = { Icon(Icons.Default.CloudUpload, contentDescription = null) },
            title = { Text(stringResource(R.string.app_settings_chat_backup_title)) },
            text = {
                Text(
                    "Deine Textnachrichten werden mit einem Schlüssel, den nur deine Geräte kennen, " +
                        "verschlüsselt auf dem Server gesichert. Bereits vorhandene Nachrichten werden " +
                        "nachträglich hochgeladen."
                )
            },
            confirmButton = { ChatBackupButton(onChatBackupChange, showChatBackupConsentDialog)() },
            dismissButton = { ChatBackupDismissButton(showChatBackupConsentDialog)() },
        )
    }
    // The export dialog reads and writes the remembered destination, passwords and Nextcloud
    // fields, so their values stay after the dialog closes.
    if (showExportDialog.value) {
        AlertDialog(
            onDismissRequest = { showExportDialog.value = false },
            title = { Text(stringResource(R.string.app_settings_backup_title)) },
            text = {
                ExportBackupDialogBody(
                    exportDestination, exportPassword, exportPasswordConfirm,
                    nextcloudUrl, nextcloudUser, nextcloudPassword,
                )
            },
            confirmButton = {
                BackupExportConfirmButton(
                    onExportBackupNextcloud, onExportBackup, exportDestination,
                    nextcloudUrl, nextcloudUser, nextcloudPassword,
                    showExportDialog, exportPassword, exportPasswordConfirm,
                )()
            },
            dismissButton = { BackupExportDismissButton(showExportDialog)() },
        )
    }
    // The import dialog asks only for the password; the file picker opens from onImportBackup,
    // which is handed to the confirm button.
    if (showImportDialog.value) {
        AlertDialog(
            onDismissRequest = { showImportDialog.value = false },
            title = { Text(stringResource(R.string.app_settings_restore_title)) },
            text = { RestorePasswordContent(importPassword)() },
            confirmButton = { BackupImportConfirmButton(onImportBackup, showImportDialog, importPassword)() },
            dismissButton = { BackupImportDismissButton(showImportDialog)() },
        )
    }
    // The key backup dialog takes a passphrase and its confirmation; onBackupKeys, the loading
    // flag and the result message are handed to the confirm button together.
    if (showBackupDialog.value) {
        AlertDialog(
            // No dismissal while the backup runs: its callback closes the dialog.
            onDismissRequest = { if (!keyBackupLoading.value) showBackupDialog.value = false },
            title = { Text(stringResource(R.string.info_backup_keys_title)) },
            text = { KeyBackupDialogContent(backupPassphrase, keyBackupLoading, backupPassphraseConfirm)() },
            confirmButton = {
                KeyBackupConfirmButton(onBackupKeys, backupPassphrase, backupPassphraseConfirm, keyBackupLoading, showBackupDialog, keyBackupResultMessage)()
            },
            dismissButton = { KeyBackupDismissButton(showBackupDialog, keyBackupLoading)() },
        )
    }
    // Same rule as the backup dialog: an outside tap or the back press is ignored while
    // keyBackupLoading is true; the restore needs only one passphrase field.
    if (showRestoreDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!keyBackupLoading.value) showRestoreDialog.value = false },
            title = { Text(stringResource(R.string.info_restore_keys_title)) },
            text = { KeyRestoreDialogContent(restorePassphrase, keyBackupLoading)() },
            confirmButton = {
                KeyRestoreConfirmButton(onRestoreKeys, restorePassphrase, keyBackupLoading, showRestoreDialog, keyBackupResultMessage)()
            },
            dismissButton = { KeyRestoreDismissButton(showRestoreDialog, keyBackupLoading)() },
        )
    }
}

/**
 * Nextcloud-Export: das Backup entsteht zuerst im Cache und geht dann per WebDAV (PUT) in den
 * Dateiordner des Nutzers. Die Cache-Datei wird in jedem Fall gelöscht.
 */
private suspend fun exportBackupToNextcloud(
    viewModel: MainViewModel,
    password: String,
    serverUrl: String,
    user: String,
    ncPassword: String,
    onResult: (Boolean, String) -> Unit,
) {
    // The temporary file is named with the current time in milliseconds, so exports started in
    // different milliseconds write different files.
    val file = File(viewModel.context.cacheDir, "lethe_backup_${System.currentTimeMillis()}.lethe")
    try {
        // created and createMessage are set inside the callback and read right after the call, so
        // this relies on runFullBackupExport having called its callback before it returns.
        var created = false
        var createMessage = ""
        viewModel.runFullBackupExport(password, Uri.fromFile(file)) { ok, msg -> created = ok; createMessage = msg }
        // If writing the backup fails, its message is passed on and nothing is uploaded; the
        // finally block still runs on this early return.
        if (!created) {
            onResult(false, createMessage)
            return
        }
        // uploadToNextcloud returns a Result instead of throwing, so network and HTTP errors
        // arrive here as a failure value.
        val upload = uploadToNextcloud(file, serverUrl, user, ncPassword)
        // Here onResult is called on Dispatchers.Main. A 401 response, for example, reaches it as
        // "Nextcloud-Upload fehlgeschlagen: HTTP 401".
        withContext(Dispatchers.Main) {
            upload.fold(
                onSuccess = { url -> onResult(true, url) },
                onFailure = { e -> onResult(false, "Nextcloud-Upload fehlgeschlagen: ${e.message}") },
            )
        }
    } finally {
        // delete() returns false rather than throwing when the file was never created, so this
        // line also runs without error after a failed export.
        file.delete()
    }
}

/**
 * Lädt [file] per WebDAV nach Nextcloud. Eine Server-Adresse ohne WebDAV-Pfad bekommt den
 * Standardpfad `remote.php/dav/files/<Nutzer>` angehängt. Liefert die Adresse der Datei.
 */
internal suspend fun uploadToNextcloud(
    file: File,
    serverUrl: String,
    user: String,
    password: String,
    client: OkHttpClient = OkHttpClient(),
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        // Surrounding whitespace and any trailing slashes are removed first, so "host/" and "host"
        // give the same root and no double slash appears.
        val root = serverUrl.trim().trimEnd('/')
        // An address that already contains /remote.php/ is used as the target folder as is.
        // Otherwise the standard files path is appended with the user name URL-encoded, so user "a
        // b" gives remote.php/dav/files/a%20b.
        val folder = if (root.contains("/remote.php/")) root else "$root/remote.php/dav/files/${Uri.encode(user)}"
        // The file name is encoded too and appended as the last path segment; this full target is
        // also what a success returns.
        val target = "$folder/${Uri.encode(file.name)}"
        // Basic authentication with the user name and password is sent on the PUT, whose body is
        // the file sent as application/octet-stream.
        val request = Request.Builder()
            .url(target)
            .header("Authorization", Credentials.basic(user, password))
            .put(file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        // execute() blocks, which is why the whole body runs inside withContext(Dispatchers.IO).
        // use closes the response in both cases, and any code outside 200 to 299 throws, so
        // runCatching returns a failure.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        }
        // As the last expression of runCatching, this makes a completed upload yield
        // Result.success with the target address.
        target
    }
}

/** Inhalt des Export-Dialogs: Ziel, Passwort mit Bestätigung und für Nextcloud die Zugangsdaten. */
@Composable
private fun ExportBackupDialogBody(
    destination: MutableState<BackupManager.BackupDestination>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
    nextcloudUrl: MutableState<String>,
    nextcloudUser: MutableState<String>,
    nextcloudPassword: MutableState<String>,
) {
    // The dialog body scrolls, so every field stays reachable when they do not all fit.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.app_settings_backup_subtitle), style = MaterialTheme.typography.bodySmall)
        // Each pair is a destination and its label; the row and its radio button both set the same
        // destination, so tapping anywhere on the row selects it.
        listOf(
            BackupManager.BackupDestination.LOCAL_FILE to "Datei auf dem Gerät",
            BackupManager.BackupDestination.GOOGLE_DRIVE to "Google Drive",
            BackupManager.BackupDestination.NEXTCLOUD to "Nextcloud",
        ).forEach { (value, label) ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { destination.value = value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = destination.value == value, onClick = { destination.value = value })
                Text(label)
            }
        }
        // The Nextcloud fields appear only for that destination; their values stay in the caller's
        // state while hidden.
        if (destination.value == BackupManager.BackupDestination.NEXTCLOUD) {
            OutlinedTextField(
                value = nextcloudUrl.value, onValueChange = { nextcloudUrl.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Nextcloud-Adresse (https://…)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            OutlinedTextField(
                value = nextcloudUser.value, onValueChange = { nextcloudUser.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Benutzername") },
            )
            OutlinedTextField(
                value = nextcloudPassword.value, onValueChange = { nextcloudPassword.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("App-Passwort") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        }
        // The hint shows BackupManager.MIN_PASSWORD_LENGTH; the field itself accepts any input.
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.app_settings_backup_password_label)) },
            supportingText = { Text("Mindestens ${BackupManager.MIN_PASSWORD_LENGTH} Zeichen") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // Shown as an error only when something was typed and it differs: password "abcd" with
        // confirmation "abc" is an error, while an empty confirmation is not.
        OutlinedTextField(
            value = passwordConfirm.value, onValueChange = { passwordConfirm.value = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.info_backup_confirm_label)) },
            isError = passwordConfirm.value.isNotEmpty() && passwordConfirm.value != password.value,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
    }
}

// ── Teile von AppSettingsScreenLambda ────────────────────────────────────────

/** Eintrag des Push-Dienstes; tippen öffnet die Auswahl. */
@Composable
internal fun ColumnScope.pushTransportSection(
    pushMode: MutableState<PushTransport.Mode>,
    showPushTransportDialog: MutableState<Boolean>,
) {
    // PushTransportItem builds a content object, which is invoked with this ColumnScope as its
    // argument.
    PushTransportItem(pushMode, showPushTransportDialog)(this)
}

/** Übernimmt die Auswahl des Dialogs: Callback, angezeigter Modus, Dialog schließen. */
@Composable
internal fun pushTransportConfirm(
    onPushTransportChange: (PushTransport.Mode) -> Unit,
    selected: MutableState<PushTransport.Mode>,
    pushMode: MutableState<PushTransport.Mode>,
    showPushTransportDialog: MutableState<Boolean>,
) {
    // The steps happen in this order: the callback gets the new mode, then the shown pushMode
    // follows, then the dialog closes. With pushMode FCM and selected IRIS,
    // onPushTransportChange(IRIS) runs once and pushMode becomes IRIS.
    TextButton(onClick = {
        // An unchanged choice only closes the dialog, so the token is not registered again.
        if (selected.value != pushMode.value) {
            onPushTransportChange(selected.value)
            pushMode.value = selected.value
        }
        showPushTransportDialog.value = false
    }) { Text("Übernehmen") }
}

/**
 * Cancel closes the dialog without calling onPushTransportChange or touching pushMode.
 */
@Composable
internal fun pushTransportDismiss(showPushTransportDialog: MutableState<Boolean>) {
    TextButton(onClick = { showPushTransportDialog.value = false }) { Text(stringResource(R.string.general_cancel)) }
}

@Composable
internal fun pushTransportIcon() {
    Icon(Icons.Default.NotificationsActive, contentDescription = null)
}

@Composable
internal fun pushTransportTitle() {
    Text("Benachrichtigungsdienst")
}

/** Die beiden Push-Wege zur Auswahl; nur der Entwurf [selected] ändert sich. */
@Composable
internal fun pushTransportText(selected: MutableState<PushTransport.Mode>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each mode maps to a title and a subtitle; first is drawn as the main line and second as
        // the smaller line in the secondary colour.
        listOf(
            PushTransport.Mode.FCM to ("Google FCM-Dienst" to "Zuverlässig, über Google-Play-Dienste"),
            PushTransport.Mode.IRIS to ("Iris Push" to "Sehr zuverlässig bei LetheOS oder mit Root"),
        ).forEach { (mode, texts) ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { selected.value = mode },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio button and the row click both change only the draft selected; nothing
                // is applied until pushTransportConfirm runs.
                RadioButton(selected = selected.value == mode, onClick = { selected.value = mode })
                Column(Modifier.padding(start = 4.dp)) {
                    Text(texts.first, style = MaterialTheme.typography.bodyLarge)
                    Text(texts.second, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Eintrag zu den Benachrichtigungseinstellungen. */
@Composable
internal fun ColumnScope.notificationSettings(onNavigateToNotifications: () -> Unit) {
    // Opens the notification settings page; the chevron marks the row as navigation rather than a
    // switch.
    SettingsItem(
        icon = Icons.Default.Notifications,
        title = stringResource(R.string.account_notifications),
        subtitle = stringResource(R.string.account_notifications_subtitle),
        onClick = onNavigateToNotifications,
        trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
    )
}

/** Chat-Schalter (siehe [AppSettingsSection]). */
@Composable
internal fun ColumnScope.chatSettings(
    enterToSend: Boolean,
    screenshotNoticesEnabled: Boolean,
    chatBackupEnabled: Boolean,
    chatBackupProgress: Float,
    mediaEncryptionEnabled: Boolean,
    onNavigateToAudio: () -> Unit,
    onNavigateToMyMusic: () -> Unit,
    onEnterToSendChange: (Boolean) -> Unit,
    onScreenshotNoticesChange: (Boolean) -> Unit,
    onChatBackupChange: (Boolean) -> Unit,
    showChatBackupConsentDialog: MutableState<Boolean>,
    onMediaEncryptionChange: (Boolean) -> Unit,
    stealthScreenshots: Int,
    onBuyStealthScreenshots: () -> Unit,
) {
    // Arguments are passed by position, so their order must match the parameters of
    // AppSettingsSection; several neighbours share the type Boolean or (Boolean) -> Unit, and a
    // swap among them would still compile.
    AppSettingsSection(
        enterToSend, screenshotNoticesEnabled, chatBackupEnabled, chatBackupProgress,
        mediaEncryptionEnabled, onNavigateToAudio, onNavigateToMyMusic,
        onEnterToSendChange, onScreenshotNoticesChange, onChatBackupChange,
        showChatBackupConsentDialog, onMediaEncryptionChange, stealthScreenshots, onBuyStealthScreenshots,
    )
}

/** Einträge zu den Darstellungs- und Netzwerkseiten (siehe [SettingsSectionContent]). */
@Composable
internal fun ColumnScope.displaySettings(
    onNavigateToDesign: () -> Unit,
    onNavigateToPrivacy: () -> Unit,
    onNavigateToTor: () -> Unit,
    onNavigateToDecentralized: () -> Unit,
    onNavigateToAppEdit: () -> Unit,
    onNavigateToMultiAccount: () -> Unit,
) {
    // Six callbacks of the same type are passed by position, so the compiler cannot catch a swap;
    // their order must match SettingsSectionContent. The result is then invoked with this
    // ColumnScope.
    SettingsSectionContent(
        onNavigateToDesign, onNavigateToPrivacy, onNavigateToTor,
        onNavigateToDecentralized, onNavigateToAppEdit, onNavigateToMultiAccount,
    )(this)
}

/** Daten-Einträge: Backup-Datei, Schlüssel-Backup, Familie, Protokolle (siehe [BackupSettingsSectionContent]). */
@Composable
internal fun ColumnScope.dataSettings(
    backupProgress: Float,
    onNavigateToFamily: () -> Unit,
    onNavigateToLogViewer: () -> Unit,
    exportPassword: MutableState<String>,
    exportPasswordConfirm: MutableState<String>,
    showExportDialog: MutableState<Boolean>,
    importPassword: MutableState<String>,
    showImportDialog: MutableState<Boolean>,
    backupPassphrase: MutableState<String>,
    backupPassphraseConfirm: MutableState<String>,
    showBackupDialog: MutableState<Boolean>,
    restorePassphrase: MutableState<String>,
    showRestoreDialog: MutableState<Boolean>,
    keyBackupInfo: KeyBackupInfo?,
) {
    // These arguments are passed by position as well, with the string states and Boolean flags
    // grouped per dialog; their order must match BackupSettingsSectionContent.
    BackupSettingsSectionContent(
        backupProgress, onNavigateToFamily, onNavigateToLogViewer,
        exportPassword, exportPasswordConfirm, showExportDialog,
        importPassword, showImportDialog,
        backupPassphrase, backupPassphraseConfirm, showBackupDialog,
        restorePassphrase, showRestoreDialog, keyBackupInfo,
    )(this)
}

/** Ergebnis des letzten Schlüssel-Backups oder der Wiederherstellung, mit Schließen-Knopf. */
@Composable
internal fun keyBackupResultText(resultMsg: String, keyBackupResultMessage: MutableState<String?>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, bottom = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the message take all the width left over, which keeps the close button
        // at the end of the row.
        Text(resultMsg, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Closing clears the shared message to null rather than hiding the row locally.
        IconButton(onClick = { keyBackupResultMessage.value = null }) {
            Icon(Icons.Default.Close, contentDescription = "Schließen")
        }
    }
}
