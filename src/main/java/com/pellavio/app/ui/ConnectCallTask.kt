package com.pellavio.app.ui

/**
 * Erstellt den WebRTC-Client für einen ausgehenden Anruf, verbindet dessen Flows
 * und baut die Peer-Connection auf.
 */
internal suspend fun MainViewModel.connectCallTask(
    partnerId: String,
    callType: String,
    extraPayload: Map<String, Any>,
) {
    callIsOutgoing = true
    val client = buildWebRtcClient(partnerId, callType, extraPayload = extraPayload)
    client.initialize()
    attachWebRtcFlows(client)
    // The client is initialized, its flows attached and stored before the caller peer connection
    // is created.
    webRtcClient = client
    _eglBaseContext.value = client.eglBase.eglBaseContext

    _activeCallPartnerId.value = partnerId

    // Peer-Connection als Anrufer aufbauen
    client.createPeerConnection(true)
}
