/*
 * Merges each forwarded video-track map from a WebRTC client into the view model's extra call
 * participants. Participants already listed get the new track, and new ones are built from the
 * stored contact's name and picture. The primary partner and the local user are skipped. Emissions
 * from a client that is no longer the view model's current one are ignored.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.webrtc.WebRtcClient
import kotlinx.coroutines.flow.FlowCollector
import org.webrtc.VideoTrack

class MainViewModelAttachWebRtcFlows3Collector(
    private val viewModel: MainViewModel,
    private val client: WebRtcClient,
) : FlowCollector<Map<String, VideoTrack>> {

    override suspend fun emit(value: Map<String, VideoTrack>) {
        // Identity check: late emissions from a replaced client must not change the current call's
        // participants.
        if (viewModel.webRtcClient !== client) return
        val map = viewModel._additionalParticipants.value.toMutableMap()
        val primaryId = viewModel._activeCallPartnerId.value
        val myId = viewModel._currentUser.value?.userId

        for ((participantId, track) in value) {
            if (participantId == primaryId || participantId == myId) continue
            val existing = map[participantId]
            if (existing != null) {
                map[participantId] = existing.copy(videoTrack = track)
            } else {
                val contact =
                    viewModel.contactDao.getContactById(participantId)
                // The display name falls back from username to fakeNumber and then to the raw
                // participant id.
                val name =
                    contact?.username ?: contact?.fakeNumber ?: participantId
                val rawUrl = contact?.profileImageUrl
                val pfpUrl =
                    rawUrl?.let {
                        if (!it.startsWith("http")) {
                            "https://app.example$it"
                        } else {
                            it
                        }
                    }
                map[participantId] =
                    CallParticipant(
                        participantId,
                        track,
                        name,
                        pfpUrl,
                    )
            }
        }

        // Drop video participants that are no longer forwarded and have no own connection
        val staleIds =
            map.keys.filter { id ->
                !value.containsKey(id) &&
                    id !in viewModel.additionalWebRtcClients &&
                    map[id]?.videoTrack != null
            }

        for (memberId in staleIds) {
            map.remove(memberId)
        }

        // The edited copy is assigned back in one step, so each emission publishes a single new
        // state value.
        viewModel._additionalParticipants.value = map
    }
}
