package com.pellavio.app.data.webrtc

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Sends the own call media to the recording server by WHIP: a send-only peer connection whose
 * offer (with all gathered candidates) is POSTed as application/sdp to the endpoint; the response
 * carries the answer and, in Location, the session resource that [stop] deletes again.
 */
class WhipPublisher(private val httpClient: OkHttpClient = OkHttpClient()) {
    @Volatile private var peer: RtcPeer? = null
    @Volatile private var resourceUrl: String? = null

    /**
     * Publishes the tracks of the running call. False if there is nothing to send, the server
     * refuses the offer, or the answer does not fit.
     */
    suspend fun start(whipUrl: String, videoTrack: VideoTrack?, audioTrack: AudioTrack?): Boolean {
        val tracks = listOfNotNull(audioTrack, videoTrack)
        val engine = RtcEngine.loaded
        if (tracks.isEmpty() || engine == null) return false
        val gathered = CompletableDeferred<Unit>()
        val pc = engine.createPeerConnection(RtcEngine.rtcConfiguration(), object : RtcPeer.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {}
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                Timber.tag("LETHE_REC").d("WHIP connection $state")
            }
            override fun onIceGatheringComplete() { gathered.complete(Unit) }
        }) ?: return false
        peer = pc
        return try {
            tracks.forEach { pc.addTrack(it, listOf(STREAM_ID)) }
            val offer = sdpCall { pc.createOffer(it, MediaConstraints()) }!!
            sdpCall { pc.setLocalDescription(it, offer) }
            // WHIP without trickle: the offer goes out once the candidates are in it.
            withTimeoutOrNull(GATHERING_TIMEOUT_MS) { gathered.await() }
            val answer = post(whipUrl, (pc.localDescription ?: offer).description)
            if (answer == null) {
                release()
                false
            } else {
                sdpCall { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, answer)) }
                true
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_REC").e(e, "WHIP publish to $whipUrl failed")
            stop()
            false
        }
    }

    /** Ends the session on the server (HTTP DELETE of its resource) and closes the connection. */
    suspend fun stop() {
        val url = resourceUrl
        release()
        if (url != null) withContext(Dispatchers.IO) {
            runCatching { httpClient.newCall(Request.Builder().url(url).delete().build()).execute().close() }
                .onFailure { Timber.tag("LETHE_REC").w(it, "WHIP DELETE failed") }
        }
    }

    private fun release() {
        peer?.dispose()
        peer = null
        resourceUrl = null
    }

    private suspend fun post(url: String, offer: String): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).post(offer.toRequestBody(SDP_TYPE)).build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful || body.isBlank()) {
                Timber.tag("LETHE_REC").w("WHIP endpoint answered ${response.code}")
                return@use null
            }
            resourceUrl = response.header("Location")?.let { response.request.url.resolve(it)?.toString() }
            body
        }
    }

    /** Runs one create/set call of the peer connection; a failure becomes an exception. */
    private suspend fun sdpCall(block: (SdpObserver) -> Unit): SessionDescription? = suspendCancellableCoroutine { cont ->
        block(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) { cont.resume(sdp) }
            override fun onSetSuccess() { cont.resume(null) }
            override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
            override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
        })
    }

    private companion object {
        const val STREAM_ID = "whip"
        const val GATHERING_TIMEOUT_MS = 3_000L
        val SDP_TYPE = "application/sdp".toMediaType()
    }
}
