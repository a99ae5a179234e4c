package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.PollEntity
import com.pellavio.app.ui.LoadPoll
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.VoteOnPoll
import kotlinx.coroutines.launch

/**
 * A poll message ("poll", content `{"poll_id", "question"}`): the question and its options with
 * their votes. Until this user has voted, a tap on an option votes for it (with multiple choice,
 * each option once); the poll is then loaded again for the new counts.
 */
@Composable
internal fun ChatPollContent(message: MessageEntity, viewModel: MainViewModel, textColor: Color) {
    val json = messageJson(message)
    val pollId = json?.optString("poll_id").orEmpty()
    val scope = rememberCoroutineScope()
    val poll = remember(pollId) { mutableStateOf<PollEntity?>(null) }
    val current by viewModel.currentPoll.collectAsState()
    LaunchedEffect(pollId) {
        if (pollId.isBlank()) return@LaunchedEffect
        poll.value = viewModel.pollDao.getPollById(pollId)
        LoadPoll(viewModel, pollId).run()
    }
    // A vote (own or, via "poll_update", another's) publishes the poll again.
    LaunchedEffect(current) { current?.takeIf { it.id == pollId }?.let { poll.value = it } }

    val p = poll.value
    val options: List<String> = p?.let { pollList(it.optionsJson) } ?: emptyList()
    val results: List<Int> = p?.let { pollList<Double>(it.resultsJson).map { n -> n.toInt() } } ?: emptyList()
    val myVotes: Set<Int> = p?.let { (pollList<Double>(it.userVotesJson).map { n -> n.toInt() } + it.userVote).filter { v -> v >= 0 }.toSet() } ?: emptySet()
    Column(Modifier.widthIn(min = 200.dp)) {
        Text("📊 " + (p?.question ?: json?.optString("question").orEmpty()), color = textColor, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        options.forEachIndexed { i, option ->
            val canVote = if (p?.allowMultipleChoice == true) i !in myVotes else myVotes.isEmpty()
            Row(
                Modifier.padding(top = 6.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(textColor.copy(alpha = if (i in myVotes) 0.22f else 0.08f))
                    .clickable(enabled = canVote) {
                        scope.launch {
                            VoteOnPoll(viewModel, pollId, i).execute()
                            LoadPoll(viewModel, pollId).run()
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PollOptionText((if (i in myVotes) "✓ " else "") + option, textColor)
                Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
                Text("${results.getOrElse(i) { 0 }}", color = textColor.copy(alpha = 0.7f), fontSize = 13.sp)
            }
        }
    }
}

/** A JSON list as stored in [PollEntity] (numbers come back as Double); unreadable gives empty. */
private fun <T> pollList(json: String): List<T> = try {
    Gson().fromJson<List<T>>(json, object : TypeToken<List<Any?>>() {}.type) ?: emptyList()
} catch (_: Exception) { emptyList() }
