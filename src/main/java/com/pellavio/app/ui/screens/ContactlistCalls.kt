package com.pellavio.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.network.CallRecordingResponse
import com.pellavio.app.ui.MainViewModel
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** How a call in the call list ended, seen from this user. */
enum class CallOutcome { ACCEPTED, MISSED, REJECTED, OUTGOING_MISSED }

/**
 * One row of the call list, built from a "call" log message. It is a map key (recordings are
 * matched to it), so it is a data class compared by value.
 */
data class CallSummary(
    val chatId: String,
    val timestamp: Long,
    val outcome: CallOutcome,
    val isVideo: Boolean,
    val isOutgoing: Boolean,
    val durationSeconds: Int,
)

/**
 * Turns the "call" log messages into call summaries, newest first. The content is a JSON object
 * with "type" ("accepted"/"ended", "missed", "no_answer", "rejected"/"declined"), optionally
 * "duration" in seconds and "call_type" or "video". A call is outgoing when it was logged to the
 * partner (receiverId is the chat) or its sender is [myPhone]. Messages of another type or with
 * unreadable content are skipped.
 */
internal fun buildCallSummaries(messages: List<MessageEntity>, myPhone: String): List<CallSummary> =
    messages.filter { it.mediaType == "call" }.mapNotNull { m ->
        val json = try { JSONObject(m.content ?: return@mapNotNull null) } catch (_: Exception) { return@mapNotNull null }
        val type = json.optString("type")
        val duration = json.optInt("duration", json.optInt("duration_sec", 0))
        val isOutgoing = (m.receiverId == m.chatId && m.senderId != m.chatId) ||
            (myPhone.isNotEmpty() && m.senderId == myPhone)
        val outcome = when (type) {
            "rejected", "declined" -> CallOutcome.REJECTED
            "missed", "no_answer" -> if (isOutgoing) CallOutcome.OUTGOING_MISSED else CallOutcome.MISSED
            else -> if (duration > 0 || type == "accepted" || type == "ended") CallOutcome.ACCEPTED
                else if (isOutgoing) CallOutcome.OUTGOING_MISSED else CallOutcome.MISSED
        }
        val isVideo = json.optBoolean("video", false) ||
            json.optString("call_type").equals("video", ignoreCase = true)
        CallSummary(m.chatId, m.timestamp, outcome, isVideo, isOutgoing, duration)
    }.sortedWith(BuildCallSummariesSortedByDescendingComparator())

/**
 * Start time of a cloud recording ("2024-05-03T14:07:00Z", with or without fraction or offset) in
 * epoch milliseconds; 0 when it cannot be read.
 */
internal fun parseRecStartMs(startedAt: String): Long {
    if (startedAt.isBlank()) return 0L
    startedAt.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
    return try {
        java.time.OffsetDateTime.parse(startedAt).toInstant().toEpochMilli()
    } catch (_: Exception) {
        try {
            // No offset given: the server writes UTC.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            fmt.parse(startedAt.take(19).replace(' ', 'T'))?.time ?: 0L
        } catch (_: Exception) { 0L }
    }
}

/** Call length as "m:ss", or "h:mm:ss" from one hour on. */
internal fun formatCallDuration(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.ROOT, "%d:%02d", m, sec)
}

/** Section header above the unpinned groups of the contacts page. */
internal fun contactlistSectionLabel(): @Composable LazyItemScope.() -> Unit = {
    Text(
        "Gruppen",
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/** Closes the recordings dialog by emptying its list. */
internal fun contactlistConfirmButton(selectedRecordings: MutableState<List<CallRecordingResponse>>): @Composable () -> Unit = {
    TextButton(onClick = { selectedRecordings.value = emptyList() }) { Text("Schließen") }
}

internal fun contactlistDialogTitle(selectedRecordingName: MutableState<String>): @Composable () -> Unit = {
    Text("Aufnahmen mit ${selectedRecordingName.value}")
}

/**
 * The recordings of one call: start time and length per row. A ready recording plays in the app's
 * audio player; one still processing is shown greyed out.
 */
internal fun contactlistDialogText(
    recordings: List<CallRecordingResponse>,
    viewModel: MainViewModel,
    selectedRecordings: MutableState<List<CallRecordingResponse>>,
): @Composable () -> Unit = {
    val context = LocalContext.current
    Column {
        recordings.forEach { rec ->
            val ready = rec.status == "ready" && !rec.downloadUrl.isNullOrBlank()
            val started = parseRecStartMs(rec.startedAt)
            val label = if (started > 0) SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN).format(Date(started)) else rec.startedAt
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = ready) {
                        val url = viewModel.toAbsoluteUrl(rec.downloadUrl ?: return@clickable)
                        if (rec.callType == "video") {
                            // Video recordings open in the system player.
                            try {
                                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
                            } catch (_: Exception) {
                                Toast.makeText(context, "Keine App zum Abspielen von Videos gefunden", Toast.LENGTH_SHORT).show()
                                return@clickable
                            }
                        } else {
                            viewModel.requestPlayAudio(url)
                        }
                        selectedRecordings.value = emptyList()
                    }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = if (ready) MaterialTheme.colorScheme.primary else Color.Gray)
                Spacer(Modifier.width(8.dp))
                Text(label, modifier = Modifier.weight(1f), color = if (ready) Color.Unspecified else Color.Gray)
                Text(if (ready) formatCallDuration(rec.durationSec) else "wird verarbeitet …", fontSize = 12.sp, color = Color.Gray)
            }
        }
    }
}
