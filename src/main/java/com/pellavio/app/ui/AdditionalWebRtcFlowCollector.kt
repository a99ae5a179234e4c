/*
 * Collects a user's remote video track from a WebRtcClient and records it in the view model's
 * additional-participants map, keyed by user id. A non-null track is then passed, together with
 * the client's current remote audio track, to forwardTrackToOthers.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient
import kotlinx.coroutines.flow.FlowCollector
import org.webrtc.VideoTrack

/** Insert remote video track into additional participants. */
internal class AdditionalWebRtcFlowCollector(private val model: MainViewModel, private val userId: String, private val client: WebRtcClient) : FlowCollector<VideoTrack?> {
        override suspend fun emit(value: VideoTrack?) {
            // Ignore tracks from a client that is no longer the one registered for this user.
            if (model.additionalWebRtcClients[userId] !== client) return
            val videoTrack = value
            // A mutable copy is built and assigned as a new value rather than editing the current
            // map in place, so the state value changes.
            model._additionalParticipants.value = model._additionalParticipants.value.toMutableMap().apply {
                val existing = this[userId]
                if (existing != null) {
                    // An existing participant keeps its name and image, and only its track is
                    // replaced, even by null.
                    put(userId, existing.copy(videoTrack = videoTrack))
                } else {
                    val contact = model.contactDao.getContactById(userId)
                    // Uses the username first, then fakeNumber when a contact exists, and
                    // otherwise the raw user id.
                    val name = contact?.username ?: if (contact != null) contact.fakeNumber else userId
                    // Image paths not starting with "http" are treated as relative and prefixed
                    // with a fixed host.
                    val profileImageUrl = contact?.profileImageUrl?.let { url ->
                        if (url.startsWith("http")) url else "https://chat.example$url"
                    }
                    put(userId, CallParticipant(userId, videoTrack, name, imageUrl = profileImageUrl))
                }
            }
            // A null track only clears the entry's video and is not forwarded.
            if (videoTrack != null) {
                model.forwardTrackToOthers(userId, videoTrack, client.getCurrentRemoteAudioTrack())
            }
        }
    }
