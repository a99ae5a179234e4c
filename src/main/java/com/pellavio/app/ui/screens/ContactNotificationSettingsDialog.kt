/*
 * Edits one contact's notification settings in a full-screen dialog. Each row either flips a value
 * at once, opens a choice list (mute duration or vibration), or starts the system ringtone picker.
 * Every result becomes a copy of the current ContactNotificationSettings and is passed to
 * onChange. The rows read their values from notifSettings on each recomposition, so the caller
 * must write the new settings back into that state for the screen to update. Sound fields use
 * three forms: null means the general setting, SOUND_NONE means silent, and any other string is a
 * ringtone URI.
 */
package com.pellavio.app.ui.screens

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.IntentCompat
import com.pellavio.app.ContactNotificationSettings
import com.pellavio.app.R

/**
 * The notifications of one contact: mute for 8 hours, a week or always; own sound and vibration
 * of the contact's messages, own ringtone and vibration of their calls; their status muted. Each
 * change goes to [onChange] at once; unset values follow the app's general settings.
 */
@Composable
internal fun ContactNotificationSettingsDialog(
    notifSettings: MutableState<ContactNotificationSettings>,
    onDismiss: () -> Unit,
    onChange: (ContactNotificationSettings) -> Unit,
) {
    val context = LocalContext.current
    // Snapshot of the settings at this composition. Row clicks and the choice dialogs copy from
    // it, so each change alters only the one field it targets.
    val ns = notifSettings.value
    // Set only when an unmuted contact's mute row is tapped. Both the pick and the dismiss of the
    // duration list reset it.
    val showMuteChoice = remember { mutableStateOf(false) }
    // Which vibration the choice dialog sets: false = messages, true = calls.
    val vibrationFor = remember { mutableStateOf<Boolean?>(null) }
    // Written by pickSound just before launching and read when the result arrives: true means the
    // pick is the call ringtone, false the message sound. It is remembered state because the
    // result comes back after another activity has run.
    val ringtoneFor = remember { mutableStateOf(false) }
    // Any result code other than RESULT_OK, such as a cancelled picker, returns early and leaves
    // the settings unchanged.
    val ringtonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Must be the same type pickSound launched with, so that the default-URI comparison below
        // checks against the matching default.
        val type = if (ringtoneFor.value) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION
        // A missing result intent or a missing extra also yields null, which is then stored as
        // SOUND_NONE.
        val picked = result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
        // "Lautlos" comes back as no uri, "Standard" as the default uri: then the general setting applies.
        val value = when (picked) {
            null -> ContactNotificationSettings.SOUND_NONE
            RingtoneManager.getDefaultUri(type) -> null
            else -> picked.toString()
        }
        // Copies from the state's current value and replaces only the field chosen by ringtoneFor.
        onChange(if (ringtoneFor.value) notifSettings.value.copy(callRingtoneUri = value) else notifSettings.value.copy(soundUri = value))
    }
    // Opens the picker with the current choice preselected, using the inverse of the result
    // mapping. null (general setting) becomes the default URI, SOUND_NONE becomes no URI so
    // "silent" is highlighted, and any other string is parsed. Example: the call ringtone with
    // current null launches TYPE_RINGTONE with its default URI preselected.
    val pickSound: (Boolean, String?) -> Unit = { call, current ->
        ringtoneFor.value = call
        val type = if (call) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION
        ringtonePicker.launch(
            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                .putExtra(
                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    when (current) {
                        null -> RingtoneManager.getDefaultUri(type)
                        ContactNotificationSettings.SOUND_NONE -> null
                        else -> Uri.parse(current)
                    },
                )
        )
    }
    // Label shared by the null sound, the null vibration and the fallback for unknown vibration
    // values.
    val standard = stringResource(R.string.contact_notif_standard)
    // A custom URI shows the ringtone's own title. If getRingtone returns null or throws, for
    // example because the sound is no longer readable, runCatching yields null and the generic
    // custom label appears instead.
    val soundLabel: (String?) -> String = { uri ->
        when (uri) {
            null -> standard
            ContactNotificationSettings.SOUND_NONE -> context.getString(R.string.contact_notif_sound_none)
            else -> runCatching { RingtoneManager.getRingtone(context, Uri.parse(uri))?.getTitle(context) }.getOrNull()
                ?: context.getString(R.string.contact_notif_custom)
        }
    }
    // Pairs of stored value and label. null stands for the general setting and "off" disables
    // vibration, followed by the VIBRATION_PATTERN_OPTIONS entries. The same list drives the row
    // labels and the choice dialog, so every value the dialog can store maps back to its own
    // label.
    val vibrationOptions = listOf(null to standard, "off" to stringResource(R.string.contact_notif_vibration_off)) + VIBRATION_PATTERN_OPTIONS
    // A stored value that is not in the list is shown as the standard label.
    val vibrationLabel: (String?) -> String = { v -> vibrationOptions.firstOrNull { it.first == v }?.second ?: standard }

    // usePlatformDefaultWidth = false lets the Scaffold fill the whole screen instead of the
    // platform's narrow dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(topBar = { ContactNotificationSettingsTopBar(onDismiss)() }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                // A muted contact is unmuted with one tap; otherwise the duration is chosen.
                NotificationSettingRow(
                    stringResource(R.string.contact_notif_mute),
                    if (ns.isMuted()) contactNotificationSummary(ns) else null,
                    trailing = { Switch(checked = ns.isMuted(), onCheckedChange = null) },
                ) { if (ns.isMuted()) onChange(ns.copy(muteUntil = 0L)) else showMuteChoice.value = true }
                NotificationSection(stringResource(R.string.contact_notif_section_message))
                // false selects the message sound, so the picker opens with TYPE_NOTIFICATION.
                NotificationSettingRow(stringResource(R.string.contact_notif_sound), soundLabel(ns.soundUri)) { pickSound(false, ns.soundUri) }
                // Setting vibrationFor to false opens the vibration choice for messages; null
                // closes it again.
                NotificationSettingRow(stringResource(R.string.contact_notif_vibration), vibrationLabel(ns.vibration)) { vibrationFor.value = false }
                NotificationSection(stringResource(R.string.contact_notif_section_call))
                NotificationSettingRow(stringResource(R.string.contact_notif_ringtone), soundLabel(ns.callRingtoneUri)) { pickSound(true, ns.callRingtoneUri) }
                // true makes the vibration choice write callVibration instead of vibration.
                NotificationSettingRow(stringResource(R.string.contact_notif_vibration), vibrationLabel(ns.callVibration)) { vibrationFor.value = true }
                NotificationSection(stringResource(R.string.contact_notif_section_status))
                // The Switch has onCheckedChange = null, so it only displays the state; the row's
                // click flips statusMuted.
                NotificationSettingRow(
                    stringResource(R.string.contact_notif_mute),
                    null,
                    trailing = { Switch(checked = ns.statusMuted, onCheckedChange = null) },
                ) { onChange(ns.copy(statusMuted = !ns.statusMuted)) }
            }
        }
    }
    // Composed after the full-screen Dialog, so the duration list appears on top of it.
    if (showMuteChoice.value) {
        // One hour in milliseconds. 8 hours is 28,800,000 ms and a week (7 × 24 hours) is
        // 604,800,000 ms.
        val hour = 3_600_000L
        SettingChoiceDialog(
            stringResource(R.string.contact_notif_mute_title),
            listOf(
                8 * hour to stringResource(R.string.contact_notif_mute_8h),
                7 * 24 * hour to stringResource(R.string.contact_notif_mute_1w),
                ContactNotificationSettings.MUTE_FOREVER to stringResource(R.string.contact_notif_mute_always),
            ),
            onDismiss = { showMuteChoice.value = false },
        ) { span ->
            showMuteChoice.value = false
            // Durations become absolute end times: choosing 8 hours at clock time t stores t +
            // 28,800,000. MUTE_FOREVER is stored unchanged so that the == checks against it
            // elsewhere still match.
            onChange(ns.copy(muteUntil = if (span == ContactNotificationSettings.MUTE_FOREVER) span else System.currentTimeMillis() + span))
        }
    }
    // A non-null value means the vibration list is open; true routes the pick to calls, false to
    // messages.
    vibrationFor.value?.let { call ->
        SettingChoiceDialog(stringResource(R.string.contact_notif_vibration), vibrationOptions, onDismiss = { vibrationFor.value = null }) { v ->
            vibrationFor.value = null
            // The picked value may be null, which resets that vibration to the general setting.
            onChange(if (call) ns.copy(callVibration = v) else ns.copy(vibration = v))
        }
    }
}

/**
 * Starts a group of rows with a divider followed by the group title in the primary color.
 */
@Composable
private fun NotificationSection(title: String) {
    HorizontalDivider()
    Text(
        title,
        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * The whole row is clickable. The subtitle line appears only when it is non-null, and trailing
 * defaults to nothing.
 */
@Composable
private fun NotificationSettingRow(title: String, subtitle: String?, trailing: @Composable () -> Unit = {}, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the remaining width, which pushes the trailing switch to
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(title)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        }
        trailing()
    }
}

/** A list of choices; a tap picks one. */
@Composable
private fun <T> SettingChoiceDialog(title: String, options: List<Pair<T, String>>, onDismiss: () -> Unit, onPick: (T) -> Unit) {
    // Picking an option only calls onPick and does not close the dialog; each caller closes it by
    // resetting its own state. The confirm button only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Each option is a full-width tappable text that hands its paired value to onPick.
                options.forEach { (value, label) ->
                    Text(label, Modifier.fillMaxWidth().clickable { onPick(value) }.padding(vertical = 12.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}
