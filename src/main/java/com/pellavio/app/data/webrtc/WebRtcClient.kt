/*
 * initialize opens the devices, or takes shares of the given tracks. createPeerConnection then
 * adds those tracks plus any forwarded ones before the caller's first offer. Local and remote
 * descriptions are handled by observer objects that receive this client; its internal members such
 * as remoteDescSet, flushPendingCandidates, createAnswer and onNegotiationComplete are not called
 * within this class. The negotiated, negotiating and renegotiatePending flags make track changes
 * after the first exchange wait for a running negotiation, then produce one new offer. The
 * companion's localMedia map and audioUsers counter are shared by all clients under the map's
 * lock, and dispose gives back what initialize took.
 */
package com.pellavio.app.data.webrtc

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import com.pellavio.app.segmentation.SegmentationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import timber.log.Timber
import java.util.IdentityHashMap

/**
 * One call connection to [partnerId]: the local camera and microphone, one peer connection, and
 * the signalling messages handed to [onSignal] for the chat WebSocket ("call_offer",
 * "call_answer" with "sdp"; "ice_candidate" with "candidate", "sdp_mid", "sdp_m_line_index").
 * A group call keeps one client per participant; the later ones get the first client's local
 * tracks ([sharedVideoTrack], [sharedAudioTrack]) instead of opening the devices again, and the
 * devices are released by the last client that uses them.
 */
class WebRtcClient(
    private val context: Context,
    private val partnerId: String,
    private val isVideoCall: Boolean,
    private val sharedVideoTrack: VideoTrack? = null,
    private val sharedAudioTrack: AudioTrack? = null,
    private val onSignal: (String, Map<String, Any?>) -> Unit,
) {
    /**
     * IDLE until createPeerConnection sets CALLING or RINGING. Connection changes give CONNECTED,
     * ICE_FAILED or ENDED, and dispose or a failed creation give ENDED.
     */
    enum class CallState { CALLING, RINGING, CONNECTED, ENDED, IDLE, ICE_FAILED }

    /** Receives a local description once it is set (see [OfferSdpObserver], [AnswerSdpObserver]). */
    internal fun interface SignalingCallback {
        fun onLocalSdpReady(type: String, sdp: String)
    }

    private val engine by lazy { RtcEngine.get(context) }
    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * The same EGL context backs each capture's SurfaceTextureHelper in startCapture.
     */
    val eglBase: EglBase get() = engine.eglBase

    private val _callState = MutableStateFlow(CallState.IDLE)
    val callState: StateFlow<CallState> = _callState.asStateFlow()
    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrackFlow: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()
    private val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrackFlow: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()
    /** Video of other group participants that the partner forwards, by their user id. */
    private val _forwardedVideoTracks = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
    val forwardedVideoTracksFlow: StateFlow<Map<String, VideoTrack>> = _forwardedVideoTracks.asStateFlow()
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
    private val _isSpeakerphoneOn = MutableStateFlow(false)
    val isSpeakerphoneOn: StateFlow<Boolean> = _isSpeakerphoneOn.asStateFlow()
    private val _isUsingFrontCamera = MutableStateFlow(true)
    val isUsingFrontCamera: StateFlow<Boolean> = _isUsingFrontCamera.asStateFlow()

    /**
     * Set once in createPeerConnection and cleared in dispose; read from WebRTC callback threads.
     */
    @Volatile private var peer: RtcPeer? = null
    /**
     * Only set when this client opened the camera itself; with a shared track it stays null.
     */
    private var camera: Capture? = null
    /** The camera's frame path (virtual background). */
    internal val cameraFrames = VirtualBackgroundFilter()
    /**
     * Non-null while a screen share runs.
     */
    private var screen: Capture? = null
    private var ownAudioTrack: AudioTrack? = null
    /**
     * The sender of the outgoing video, kept so screen sharing can swap its track.
     */
    private var videoSender: RtpSender? = null
    @Volatile private var remoteAudioTrack: AudioTrack? = null
    /**
     * Maps each sender id to the tracks already added under it, guarded by its own lock. It
     * deduplicates addForwardedTracks and is replayed in createPeerConnection.
     */
    private val forwarded = LinkedHashMap<String, MutableList<MediaStreamTrack>>()
    private val pendingCandidates = mutableListOf<IceCandidate>()
    /**
     * Not assigned within this class; while false, addRemoteIceCandidate queues candidates.
     */
    @Volatile internal var remoteDescSet = false
    @Volatile private var disposed = false
    /**
     * Makes initialize run once, and tells dispose whether this client counted in audioUsers.
     */
    private var initialized = false
    /**
     * True after the first answer is sent or the first exchange completes; until then
     * renegotiation requests are ignored.
     */
    @Volatile private var negotiated = false
    /**
     * True from sending or receiving an offer; requests in the meantime only set
     * renegotiatePending.
     */
    @Volatile private var negotiating = false
    @Volatile private var renegotiatePending = false

    /** The camera track this client sends (its own or the shared one), not a screen share. */
    @get:JvmName("localVideoTrack")
    val currentLocalVideoTrack: VideoTrack? get() = sharedVideoTrack ?: camera?.track
    @get:JvmName("localAudioTrack")
    val currentLocalAudioTrack: AudioTrack? get() = sharedAudioTrack ?: ownAudioTrack
    val currentRemoteVideoTrack: VideoTrack? get() = _remoteVideoTrack.value
    @get:JvmName("remoteAudioTrack")
    val currentRemoteAudioTrack: AudioTrack? get() = remoteAudioTrack

    /**
     * Java-style getters. The JvmName annotations rename the property getters, so these names do
     * not clash with them on the JVM.
     */
    fun getCurrentLocalVideoTrack(): VideoTrack? = currentLocalVideoTrack
    fun getCurrentLocalAudioTrack(): AudioTrack? = currentLocalAudioTrack
    fun getCurrentRemoteAudioTrack(): AudioTrack? = currentRemoteAudioTrack

    internal val signalingCallback = SignalingCallback { type, sdp ->
        if (disposed) return@SignalingCallback
        // Sending an answer completes the answering side's first negotiation, so its later track
        // changes may start offers.
        if (type == "answer") negotiated = true
        // Any type other than "offer" is sent as call_answer.
        onSignal(if (type == "offer") "call_offer" else "call_answer", mapOf("sdp" to sdp, "type" to type))
    }

    /** Opens microphone and (for video calls) camera, unless shared tracks were given. */
    fun initialize() {
        if (initialized || disposed) return
        initialized = true
        synchronized(localMedia) {
            // Only the first initialized client in the process switches the audio mode and sets
            // the speaker, which is on for video calls. The postfix ++ compares the old count, 0,
            // and then makes it 1.
            if (audioUsers++ == 0) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                setSpeakerphoneOn(isVideoCall)
            }
        }
        // Read back from the device, since later clients skip the setup above.
        @Suppress("DEPRECATION")
        _isSpeakerphoneOn.value = audioManager.isSpeakerphoneOn
        // A shared track gains a user only if localMedia already knows it.
        if (sharedAudioTrack != null) retain(sharedAudioTrack)
        else engine.createAudioSource(MediaConstraints())?.let { source ->
            val track = engine.createAudioTrack(AUDIO_TRACK_ID, source)
            ownAudioTrack = track
            // This client holds the first reference; the last release disposes the track and its
            // source together.
            register(track) { track.dispose(); source.dispose() }
        }
        if (sharedVideoTrack != null) retain(sharedVideoTrack)
        else if (isVideoCall) camera = startCamera(front = true)?.also { capture -> register(capture.track) { capture.dispose() } }
        // Null for an audio call without a shared video track.
        _localVideoTrack.value = currentLocalVideoTrack
    }

    /** The caller sends an offer at once; the answering side waits for [setRemoteSdp] with the offer. */
    fun createPeerConnection(isCaller: Boolean) {
        // Runs once per client; dispose also blocks it.
        if (disposed || peer != null) return
        val pc = engine.createPeerConnection(RtcEngine.rtcConfiguration(), peerObserver)
        if (pc == null) {
            Timber.tag("LETHE_VIDEO").e("PeerConnection could not be created")
            _callState.value = CallState.ENDED
            return
        }
        peer = pc
        // All tracks are added before any offer, so the first offer carries them.
        currentLocalAudioTrack?.let { pc.addTrack(it, listOf(LOCAL_STREAM_ID)) }
        currentLocalVideoTrack?.let { videoSender = pc.addTrack(it, listOf(LOCAL_STREAM_ID)) }
        // Forwarded tracks use the sender id as stream id, matching how onRemoteTrack sorts
        // incoming streams apart from "local".
        synchronized(forwarded) { forwarded.forEach { (senderId, tracks) -> tracks.forEach { pc.addTrack(it, listOf(senderId)) } } }
        if (isCaller) {
            _callState.value = CallState.CALLING
            createOffer()
        } else {
            // The callee waits for the offer in setRemoteSdp.
            _callState.value = CallState.RINGING
        }
    }

    /** [type] is "offer" or "answer". */
    fun setRemoteSdp(type: String, sdp: String) {
        val pc = peer
        if (pc == null) {
            Timber.tag("LETHE_VIDEO").w("Remote SDP ($type) without PeerConnection dropped")
            return
        }
        val sdpType = SessionDescription.Type.fromCanonicalForm(type)
        // An incoming offer counts as a running negotiation, so local renegotiation requests are
        // deferred.
        if (sdpType == SessionDescription.Type.OFFER) negotiating = true
        pc.setRemoteDescription(RemoteSdpObserver(type, this, sdpType), SessionDescription(sdpType, sdp))
    }

    /** Candidates that arrive before the remote description are queued until it is set. */
    fun addRemoteIceCandidate(sdpMid: String?, index: Int, candidate: String) {
        val ice = IceCandidate(sdpMid, index, candidate)
        synchronized(pendingCandidates) {
            val pc = peer
            // The check and the queueing share the lock that flushPendingCandidates takes to drain
            // the queue.
            if (pc == null || !remoteDescSet) pendingCandidates += ice else pc.addIceCandidate(ice)
        }
    }

    internal fun flushPendingCandidates() {
        val pc = peer ?: return
        // The queue is copied and cleared under the lock, then applied outside it.
        val queued = synchronized(pendingCandidates) { pendingCandidates.toList().also { pendingCandidates.clear() } }
        queued.forEach { pc.addIceCandidate(it) }
        if (queued.isNotEmpty()) Timber.tag("LETHE_VIDEO").d("Flushed ${queued.size} queued ICE candidates")
    }

    internal fun createAnswer() {
        val pc = peer ?: return
        pc.createAnswer(CallbackSdpObserver { sdp -> pc.setLocalDescription(AnswerSdpObserver(this, sdp), sdp) }, mediaConstraints())
    }

    /** The remote answer is set; a renegotiation asked for meanwhile starts now. */
    internal fun onNegotiationComplete() {
        negotiated = true
        negotiating = false
        // Example: a forwarded track added while the first offer waits sets renegotiatePending in
        // onRenegotiationNeeded. Once the answer is set, one new offer carries it.
        if (renegotiatePending) {
            renegotiatePending = false
            createOffer()
        }
    }

    private fun createOffer() {
        val pc = peer ?: return
        // Set before the offer exists, so requests made in the meantime are deferred.
        negotiating = true
        pc.createOffer(CallbackSdpObserver { sdp -> pc.setLocalDescription(OfferSdpObserver(this, sdp), sdp) }, mediaConstraints())
    }

    private fun mediaConstraints() = MediaConstraints().apply {
        mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        // Audio is always requested, video only in video calls.
        mandatory += MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideoCall.toString())
    }

    /**
     * Sends another participant's tracks to this partner under [senderId] as stream id; before the
     * peer connection exists they wait for it, afterwards they need a renegotiation.
     */
    fun addForwardedTracks(video: VideoTrack?, audio: AudioTrack?, senderId: String) {
        if (disposed) return
        val added = synchronized(forwarded) {
            val sent = forwarded.getOrPut(senderId) { mutableListOf() }
            // The same track instance is added only once per sender id. For example, adding
            // (video) and then (video, audio) adds only the audio the second time.
            listOfNotNull(video, audio).filter { track -> sent.none { it === track } }.also { sent += it }
        }
        // Before the peer exists, createPeerConnection adds these tracks. Afterwards they go to
        // the live connection and rely on the renegotiation handled in onRenegotiationNeeded.
        peer?.let { pc -> added.forEach { pc.addTrack(it, listOf(senderId)) } }
    }

    fun toggleMute() {
        val muted = !_isMuted.value
        // Muting a shared audio track mutes it for every client that sends it.
        currentLocalAudioTrack?.setEnabled(!muted)
        _isMuted.value = muted
    }

    @Suppress("DEPRECATION")
    fun setSpeakerphoneOn(on: Boolean) {
        // The speaker setting is device-wide; isSpeakerphoneOn only mirrors what this client last
        // set or read.
        audioManager.isSpeakerphoneOn = on
        _isSpeakerphoneOn.value = on
    }

    /**
     * Works only on a camera this client opened. For shared-track clients camera is null, so
     * nothing happens.
     */
    fun switchCamera() {
        (camera?.capturer as? CameraVideoCapturer)?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) { _isUsingFrontCamera.value = isFrontCamera }
            override fun onCameraSwitchError(error: String?) { Timber.tag("LETHE_VIDEO").w("Camera switch failed: $error") }
        })
    }

    /** Blurs or replaces ([image]) the background behind the person, whom [segmentation] finds, in the own camera video. */
    fun setVirtualBackground(mode: VirtualBackgroundMode, segmentation: SegmentationProvider, image: Bitmap?) {
        // Only frames from a camera this client opened pass through cameraFrames, since only
        // startCamera installs it.
        cameraFrames.apply { this.segmentation = segmentation; this.image = image; this.mode = mode }
    }

    /** Sends the screen instead of the camera; [permissionData] is the MediaProjection grant. */
    fun startScreenShare(permissionData: Intent) {
        // One screen share at a time.
        if (disposed || screen != null) return
        val source = engine.createVideoSource(true) ?: return
        val metrics = context.resources.displayMetrics
        // Captured at the display's pixel size at 15 fps.
        val capture = startCapture(
            ScreenCapturerAndroid(permissionData, ScreenCaptureCallback()), source, SCREEN_TRACK_ID,
            metrics.widthPixels, metrics.heightPixels, 15,
        )
        screen = capture
        // With an existing sender, its track is swapped and false leaves the track owned by this
        // client. An audio-only call gets a new sender instead.
        if (videoSender != null) videoSender?.setTrack(capture.track, false)
        else videoSender = peer?.addTrack(capture.track, listOf(LOCAL_STREAM_ID))
        _localVideoTrack.value = capture.track
    }

    fun stopScreenShare() {
        val capture = screen ?: return
        screen = null
        // Returns to the camera or shared track; in an audio call this sets the sender's track to
        // null.
        videoSender?.setTrack(currentLocalVideoTrack, false)
        _localVideoTrack.value = currentLocalVideoTrack
        // Disposed only after the sender no longer uses it.
        capture.dispose()
    }

    /** Ends this connection. Sends no signal: the caller tells the partner ("call_end"). */
    fun dispose() {
        if (disposed) return
        disposed = true
        // Stops a running share first, so its capture is disposed and the sender swapped away.
        stopScreenShare()
        peer?.dispose()
        peer = null
        // Releases the shares taken in initialize; devices are freed only by their last user.
        release(currentLocalVideoTrack)
        release(currentLocalAudioTrack)
        camera = null
        ownAudioTrack = null
        // Only initialized clients were counted, which keeps audioUsers balanced. The last one
        // turns the speaker off and restores the normal mode.
        if (initialized) synchronized(localMedia) {
            if (--audioUsers == 0) {
                setSpeakerphoneOn(false)
                audioManager.mode = AudioManager.MODE_NORMAL
            }
        }
        remoteAudioTrack = null
        _remoteVideoTrack.value = null
        _forwardedVideoTracks.value = emptyMap()
        _localVideoTrack.value = null
        _callState.value = CallState.ENDED
    }

    private val peerObserver = object : RtcPeer.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            if (disposed) return
            // sdp_mid may be null.
            onSignal("ice_candidate", mapOf(
                "candidate" to candidate.sdp,
                "sdp_mid" to candidate.sdpMid,
                "sdp_m_line_index" to candidate.sdpMLineIndex,
            ))
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            if (disposed) return
            Timber.tag("LETHE_VIDEO").d("PeerConnection to $partnerId: $state")
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> _callState.value = CallState.CONNECTED
                PeerConnection.PeerConnectionState.FAILED -> _callState.value = CallState.ICE_FAILED
                PeerConnection.PeerConnectionState.CLOSED -> _callState.value = CallState.ENDED
                else -> {}
            }
        }

        // The first offer carries every track added before it; later tracks need a new offer.
        override fun onRenegotiationNeeded() {
            // While a negotiation runs, repeated requests collapse into one pending offer.
            if (disposed || !negotiated) return
            if (negotiating) renegotiatePending = true else createOffer()
        }

        override fun onRemoteTrack(track: MediaStreamTrack, streamId: String?) {
            if (disposed) return
            // A stream id other than empty or "local" names a forwarded participant. For example,
            // a video with stream id "u42" goes into forwardedVideoTracks under "u42", while a
            // video with "local" becomes the remote video. Forwarded audio is not kept here.
            val forwardedFrom = streamId?.takeIf { it.isNotEmpty() && it != LOCAL_STREAM_ID }
            when {
                track is VideoTrack && forwardedFrom != null ->
                    _forwardedVideoTracks.value = _forwardedVideoTracks.value + (forwardedFrom to track)
                track is VideoTrack -> _remoteVideoTrack.value = track
                track is AudioTrack && forwardedFrom == null -> remoteAudioTrack = track
            }
        }
    }

    private fun startCamera(front: Boolean): Capture? {
        val source = engine.createVideoSource(false) ?: return null
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        // Takes the first camera of the requested facing, else any camera. With no camera at all
        // it frees the source and returns null.
        val name = names.firstOrNull { enumerator.isFrontFacing(it) == front } ?: names.firstOrNull()
        if (name == null) {
            source.dispose()
            return null
        }
        _isUsingFrontCamera.value = enumerator.isFrontFacing(name)
        // Frames go through cameraFrames before reaching the source.
        cameraFrames.target = source.capturerObserver
        // Requested at 1280x720, 30 fps.
        return startCapture(enumerator.createCapturer(name, null), source, VIDEO_TRACK_ID, 1280, 720, 30, cameraFrames)
    }

    private fun startCapture(
        capturer: VideoCapturer, source: VideoSource, id: String, width: Int, height: Int, fps: Int,
        observer: CapturerObserver = source.capturerObserver,
    ): Capture {
        // Each capture gets its own helper on the shared EGL context.
        val helper = SurfaceTextureHelper.create("Capture-$id", eglBase.eglBaseContext)
        capturer.initialize(helper, context, observer)
        capturer.startCapture(width, height, fps)
        return Capture(capturer, helper, source, engine.createVideoTrack(id, source))
    }

    private class Capture(val capturer: VideoCapturer, val helper: SurfaceTextureHelper, val source: VideoSource, val track: VideoTrack) {
        fun dispose() {
            // A failing stopCapture does not stop the rest of the teardown.
            runCatching { capturer.stopCapture() }
            capturer.dispose()
            track.dispose()
            source.dispose()
            helper.dispose()
        }
    }

    /** Counts the clients that send one local track; the last one frees it. */
    private class LocalMedia(val free: () -> Unit) { var users = 1 }

    /**
     * LocalMedia counts users per track, starting at 1 for the registering client. Registering the
     * same track again replaces its entry.
     */
    private fun register(track: MediaStreamTrack, free: () -> Unit) = synchronized(localMedia) { localMedia[track] = LocalMedia(free) }
    private fun retain(track: MediaStreamTrack) = synchronized(localMedia) { localMedia[track]?.let { it.users++ } }
    private fun release(track: MediaStreamTrack?) {
        if (track == null) return
        // The decrement and removal happen under the lock, and the free action runs outside it.
        // Unknown tracks are ignored.
        val media = synchronized(localMedia) { localMedia[track]?.takeIf { --it.users == 0 }?.also { localMedia.remove(track) } }
        media?.free?.invoke()
    }

    companion object {
        private const val LOCAL_STREAM_ID = "local"
        private const val AUDIO_TRACK_ID = "audio0"
        private const val VIDEO_TRACK_ID = "video0"
        private const val SCREEN_TRACK_ID = "screen0"
        /**
         * Keys are compared by instance, and the map is shared by every client in the process.
         * audioUsers is guarded by the same lock.
         */
        private val localMedia = IdentityHashMap<MediaStreamTrack, LocalMedia>()
        /** Clients of the running call; the audio mode is reset when the last one ends. */
        private var audioUsers = 0
    }
}
