/*
 * Lets the user pick a day and a time for the composer text using the platform DatePickerDialog
 * and TimePickerDialog. The two choices live in remembered states and update the button labels as
 * they change. Both states are handed to ScheduleMessageConfirmContent, which builds the confirm
 * button from them. buildReplyToContent maps a reply target to its quoted text, giving null when
 * there is no reply.
 */
package com.pellavio.app.ui.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The quoted text a reply carries: the message's own content. */
internal fun buildReplyToContent(replyTo: MessageEntity?): String? = replyTo?.content

/**
 * Plans the composer's [text] (and its reply) for a picked day and time; the server sends it
 * then. Opened by a long press on the send button.
 */
@Composable
internal fun ScheduleMessageDialog(
    text: String,
    replyTo: MessageEntity?,
    viewModel: MainViewModel,
    chatId: String,
    onScheduled: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The platform picker dialogs need an Android Context, so it is taken from the composition.
    val ctx = LocalContext.current
    // Date and time are kept apart. Null means not picked yet, and the matching button then shows
    // its prompt.
    val pickedDate = remember { mutableStateOf<Calendar?>(null) }
    // Hour (0–23, because the picker runs in 24-hour mode) paired with the minute.
    val pickedTime = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Remembered, so the formatter is built once, not on every recomposition. Locale.GERMANY gives
    // German short weekday and month names, in the form weekday, day, month, year.
    val dateFormat = remember { SimpleDateFormat("EEE, d. MMM yyyy", Locale.GERMANY) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nachricht planen") },
        text = {
            Column {
                // ScheduleMessageTextContent(text) yields a composable function that is invoked
                // right away with ().
                ScheduleMessageTextContent(text)()
                // The picker reports a zero-based month, just as Calendar.set expects. The new
                // Calendar keeps the current clock time in its hour and minute fields, because
                // only year, month and day are set.
                TextButton(onClick = {
                    val now = Calendar.getInstance()
                    DatePickerDialog(ctx, { _, y, m, d -> pickedDate.value = Calendar.getInstance().apply { set(y, m, d) } },
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).apply {
                        // The minimum lies one second before now, so today stays selectable while
                        // all earlier days are disabled.
                        datePicker.minDate = now.timeInMillis - 1000
                    }.show()
                }) { Text(pickedDate.value?.let { dateFormat.format(it.time) } ?: "Datum wählen") }
                // The time picker has no lower bound and opens at the current time. Its label pads
                // both parts to two digits, so 9 and 5 show as "09:05 Uhr".
                TextButton(onClick = {
                    val now = Calendar.getInstance()
                    TimePickerDialog(ctx, { _, h, min -> pickedTime.value = h to min },
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
                }) { Text(pickedTime.value?.let { "%02d:%02d Uhr".format(it.first, it.second) } ?: "Uhrzeit wählen") }
            }
        },
        confirmButton = { ScheduleMessageConfirmContent(text, replyTo, viewModel, chatId, onScheduled, ctx, onDismiss, pickedDate, pickedTime)() },
        dismissButton = { ScheduleMessageDismissButton(onDismiss)() }
    )
}
