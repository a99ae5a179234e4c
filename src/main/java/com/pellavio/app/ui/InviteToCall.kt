/*
 * Adds another peer to a call that is already connected. The invitee is first shown in the
 * additional-participants list, then gets a dedicated WebRTC client that reuses the local camera
 * and microphone tracks and carries group-call parameters naming everyone else. The call state and
 * any duplicate client are checked again after the client is built; if either check fails, the new
 * client is disposed. A surviving client is initialized, receives forwarded remote tracks from
 * every existing peer, gets its flows attached, and is registered before it opens its peer
 * connection as caller.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Nachträglich weitere Person zu einem laufenden (Gruppen-)Call hinzufügen */
fun MainViewModel.inviteToCall(userId: String) {
    viewModelScope.launch {
        val c = contactDao.getContactById(userId)
        val currentState = _callState.value
        // Bereits verbunden zum laufenden Call? Nur dann macht Einladen Sinn.
        if (currentState != MainViewModel.CallState.CONNECTED) {
            return@launch
        }
        // Bereits in Verbindung mit der Person?
        if (additionalWebRtcClients.containsKey(userId)) {
            return@launch
        }

        // 1. Teilnehmer in UI-Liste aufnehmen
        val username = c?.let { it.username ?: it.fakeNumber } ?: userId
        // Relative profile paths get the backend host prefixed, and values starting with "http"
        // are kept as is.
        val imageUrl = c?.profileImageUrl?.let { if (!it.startsWith("http")) "https://app-backend.example$it" else it }
        val participant = CallParticipant(
            userId = userId,
            videoTrack = null,
            username = username,
            imageUrl = imageUrl
        )
        // Assigns a new map instead of mutating the current value in place.
        val updated = _additionalParticipants.value.toMutableMap()
        updated[userId] = participant
        _additionalParticipants.value = updated

        // 2. Neuen PeerConnection mit denselben Tracks aufsetzen (Kamera hochstreamen)
        val localVideoTrack = webRtcClient?.currentLocalVideoTrack
        val localAudioTrack = webRtcClient?.currentLocalAudioTrack
        // Aktuelle Teilnehmer aufbauen: bisherige Partner + zusätzliche (ohne die neue)
        val participants = mutableListOf<Map<String, String?>>()
        // Lists the main partner first, then the other extra participants, and writes a missing
        // image as an empty string.
        _activeCallPartnerId.value?.let { pid ->
            val partner = contactDao.getContactById(pid)
            participants.add(mapOf(
                "name" to (partner?.let { it.username ?: it.fakeNumber } ?: pid),
                "image_url" to (partner?.profileImageUrl?.let { if (!it.startsWith("http")) "https://app-backend.example$it" else it } ?: "")
            ))
        }
        // Skips the invitee, who was already put into the map above.
        _additionalParticipants.value.values.filter { it.userId != userId }.forEach { part ->
            participants.add(mapOf(
                "name" to part.username,
                "image_url" to (part.imageUrl ?: "")
            ))
        }
        // IDs vorhandener Teilnehmer mitsenden.
        val existingIds = mutableListOf<String>().apply {
            _activeCallPartnerId.value?.let { add(it) }
            // Takes its IDs from the client map, not the participant map, so a peer that is listed
            // but has no client yet contributes a name but no ID.
            additionalWebRtcClients.forEach { (otherId, _) -> if (otherId != userId) add(otherId) }
        }
        val params = mutableMapOf<String, Any>(
            "is_group_call" to true,
            "group_participants" to participants,
            "existing_participant_ids" to existingIds
        )
        // Gruppen-ID und -Name mitsenden, falls vorhanden.
        activeGroupCallId?.let { params["group_id"] = it }
        activeGroupCallName?.let { params["group_name"] = it }
        // Either local track can be null when there is no main client.
        val newClient = buildWebRtcClient(userId, _activeCallType.value, localVideoTrack, localAudioTrack, params)
        // Guard: Der laufende Call könnte inzwischen beendet sein.
        if (_callState.value != MainViewModel.CallState.CONNECTED) {
            val current = _additionalParticipants.value.toMutableMap()
            current.remove(userId)
            _additionalParticipants.value = current
            newClient.dispose()
            return@launch
        }
        // Another invite for the same userId may have registered a client in the meantime.
        if (additionalWebRtcClients.containsKey(userId)) {
            newClient.dispose()
            return@launch
        }
        newClient.initialize()

        // Empfangene Streams des bestehenden 1:1-Partners für diesen Peer nachziehen.
        _activeCallPartnerId.value?.let { pid ->
            newClient.addForwardedTracks(
                webRtcClient?.currentRemoteVideoTrack,
                webRtcClient?.currentRemoteAudioTrack,
                senderId = pid
            )
        }
        // Empfangene Streams bereits vorhandener zusätzlicher Teilnehmer nachziehen.
        additionalWebRtcClients.forEach { (senderId, client) ->
            newClient.addForwardedTracks(
                client.currentRemoteVideoTrack,
                client.currentRemoteAudioTrack,
                senderId = senderId
            )
        }

        // Flows are attached and the client is registered before the connection starts, so lookups
        // by userId find it.
        attachAdditionalWebRtcFlows(newClient, userId)
        additionalWebRtcClients[userId] = newClient
        newClient.createPeerConnection(isCaller = true)
    }
}
