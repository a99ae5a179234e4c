/*
 * Renders a confirm button that is enabled only once both a date and a time are stored in the
 * shared state. On click, it writes the picked time into a copy of the picked date and formats
 * that moment as a UTC timestamp. It passes the timestamp, the text and any reply details to
 * viewModel.scheduleMessage, whose callback shows a success or error toast. onDismiss is called as
 * soon as scheduleMessage returns, not from its callback.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.scheduleMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Confirm-Button-Lambda (Schedule) */
internal class ScheduleMessageConfirmContent(private val text: String, private val replyTo: MessageEntity?, private val viewModel: MainViewModel, private val chatId: String, private val onScheduled: () -> Unit, private val ctx: Context, private val onDismiss: () -> Unit, private val pickedDate: MutableState<Calendar?>, private val pickedTime: MutableState<Pair<Int, Int>?>) {
    @Composable
    operator fun invoke() {
        // Only enabled once both date and time have been picked
        val enabled = pickedDate.value != null && pickedTime.value != null
        // The handler reads the MutableState values at click time, so the key list does not need
        // to include them.
        val onClick: () -> Unit = remember(text, replyTo, viewModel, chatId, onScheduled, ctx, onDismiss) {
            { onScheduleClick(text, replyTo, viewModel, chatId, onDismiss, pickedDate, pickedTime, onScheduled, ctx) }
        }
        Button(onClick = onClick, enabled = enabled) {
            Text("Planen")
        }
    }

    private fun onScheduleClick(text: String, replyTo: MessageEntity?, viewModel: MainViewModel, chatId: String, onDismiss: () -> Unit, pickedDate: MutableState<Calendar?>, pickedTime: MutableState<Pair<Int, Int>?>, onScheduled: () -> Unit, ctx: Context) {
        // Cloning leaves the shared Calendar unchanged while hour, minute and second are
        // overwritten. The !! relies on the button staying disabled until both values exist.
        val cal = pickedDate.value!!.clone() as Calendar
        val pair = pickedTime.value!!
        val hour = pair.first
        val minute = pair.second
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        // Scheduled time is sent as an ISO timestamp in UTC
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(cal.time)
        // Formatting in UTC means a picked 14:30 on a UTC+2 device is sent as T12:30:00. For the
        // reply id, messageId is used first and clientMessageId when messageId is null.
        viewModel.scheduleMessage(chatId = chatId, content = text, scheduledAt = iso, replyToContent = buildReplyToContent(replyTo), replyToSenderId = replyTo?.senderId, mediaType = "text", replyToMediaType = replyTo?.mediaType, replyToMessageId = replyTo?.messageId ?: replyTo?.clientMessageId) { ok, err ->
            if (ok) {
                onScheduled()
                Toast.makeText(ctx, "Nachricht geplant", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, err ?: "Fehler beim Planen", Toast.LENGTH_LONG).show()
            }
        }
        onDismiss()
    }
}
