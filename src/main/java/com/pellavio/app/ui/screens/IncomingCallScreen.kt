/*
 * Draws the full-screen ringing view for an incoming call. The caller block sits at the top: a
 * header chosen by the call type, a pulsing avatar or group icon, the names and, for group calls,
 * a row of participants. The decline and accept buttons sit along the bottom. The screen keeps no
 * state except the endless pulse animation; both buttons only hand the tap to the callbacks they
 * were given. The isVoice flag is set once and picks both the header text and the accept icon.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.R

/**
 * Vollbild für einen eingehenden Anruf: Anrufer (bei Gruppenanrufen Gruppe und Teilnehmer),
 * Art des Anrufs sowie Annehmen und Ablehnen. [callType] "VOICE" ist ein Sprachanruf, alles
 * andere ein Videoanruf (wie in der Route).
 */
@Composable
fun IncomingCallScreen(
    callerName: String,
    callerProfileImageUrl: String?,
    isGroupCall: Boolean,
    groupParticipants: List<Pair<String, String>>,
    groupName: String?,
    callType: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // Only the exact string "VOICE" counts as a voice call. Any other value, including "voice" or
    // an empty string, selects the video header and the camera icon.
    val isVoice = callType == "VOICE"
    // The avatar breathes while the call rings.
    val pulse = rememberInfiniteTransition(label = "incomingPulse")
    // The scale runs from 1 to 1.08 in 900 ms and back in reverse, so one full breath takes 1.8 s.
    // The value is read during composition in the avatar box, so that box recomposes as the scale
    // changes.
    val scale = pulse.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "incomingScale"
    )
    // The background is set before systemBarsPadding, so the gradient fills the whole area while
    // the content stays clear of the system bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1B2A3A), Color(0xFF0B0F14))))
            .systemBarsPadding()
    ) {
        // The caller column and the button row are separate children of the Box and are positioned
        // independently: the column from the top and the row from the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 72.dp, start = 24.dp, end = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A single flag chooses between the voice and video header strings; there is no third
            // variant.
            Text(
                text = stringResource(if (isVoice) R.string.video_call_voice_incoming else R.string.video_call_video_incoming),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 15.sp
            )
            Spacer(Modifier.height(28.dp))
            // Only the avatar or group icon is scaled; the names below it do not move.
            Box(modifier = Modifier.scale(scale.value)) {
                if (isGroupCall) {
                    // The group placeholder is the same 128 dp circle as a single caller's avatar,
                    // so the layout below stays the same for both kinds of call.
                    Box(
                        modifier = Modifier
                            .size(128.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF2E4057)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Groups, contentDescription = null, tint = Color.White, modifier = Modifier.size(64.dp))
                    }
                } else {
                    IncomingCallAvatar(callerProfileImageUrl, 128.dp)
                }
            }
            Spacer(Modifier.height(20.dp))
            // A group call shows the group's name, the caller goes into the line below.
            Text(
                text = if (isGroupCall) groupName ?: callerName else callerName,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The caller's name is repeated here in smaller text. If groupName is null, the large
            // line above already shows callerName, so it appears twice.
            if (isGroupCall) {
                Spacer(Modifier.height(6.dp))
                Text(callerName, color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
                // With an empty participant list, both the row and its spacer are left out.
                if (groupParticipants.isNotEmpty()) {
                    Spacer(Modifier.height(20.dp))
                    // Each pair is (name, image url); the url may be empty.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each cell is 64 dp wide, and names are cut to one line with an ellipsis,
                        // so long names do not widen the row.
                        itemsIndexed(groupParticipants) { _, (name, imageUrl) ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(64.dp)) {
                                IncomingCallAvatar(imageUrl, 48.dp)
                                Spacer(Modifier.height(4.dp))
                                Text(name, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
        // SpaceEvenly puts decline on the left and accept on the right, with equal gaps around
        // both buttons.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 64.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // The decline string serves as both the visible label and the accessibility
            // description.
            CallControlButton(
                icon = Icons.Default.CallEnd,
                contentDescription = stringResource(R.string.video_call_decline),
                label = stringResource(R.string.video_call_decline),
                onClick = onDecline,
                background = Color(0xFFE53935),
                size = 72.dp
            )
            // The accept icon follows isVoice: a phone for a voice call, a camera for any other
            // type.
            CallControlButton(
                icon = if (isVoice) Icons.Default.Call else Icons.Default.Videocam,
                contentDescription = stringResource(R.string.video_call_accept),
                label = stringResource(R.string.video_call_accept),
                onClick = onAccept,
                background = Color(0xFF34C759),
                size = 72.dp
            )
        }
    }
}

/** Profilbild des Anrufers; die Adresse kommt schon vollständig vom View-Model. */
@Composable
private fun IncomingCallAvatar(imageUrl: String?, size: Dp) {
    // The dark grey circle sits behind both the loaded image and the fallback icon.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.DarkGray),
        contentAlignment = Alignment.Center
    ) {
        // A null, empty or blank address shows the person icon instead, which covers participants
        // whose url in the pair is empty.
        if (!imageUrl.isNullOrBlank()) {
            // Crop fills the square without stretching the image, and the clip above trims it to a
            // circle.
            AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The icon takes half the avatar size, for example 64 dp in the 128 dp caller avatar
            // and 24 dp in a 48 dp participant avatar.
            Icon(Icons.Default.Person, contentDescription = null, tint = Color.White, modifier = Modifier.size(size / 2))
        }
    }
}
