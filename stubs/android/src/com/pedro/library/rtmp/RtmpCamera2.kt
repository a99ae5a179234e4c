// STAND-IN: RootEncoder (com.pedro.*) is not served by any registry here. This stands in for
// RootEncoder's com.pedro.library.rtmp.RtmpCamera2 with only the members the live screen calls.
// Camera capture and the audio/video encoders are a device: this machine has none, so the preview
// does not start and the zoom range is 1..1. The RTMP push is a server: startStream opens the TCP
// connection to the ingest address and sends the RTMP handshake; whatever goes wrong is reported
// through the ConnectChecker as the library would, and since there are no camera frames to send,
// a server that does answer the handshake ends in onConnectionFailed too. Nothing reports success.
package com.pedro.library.rtmp

import android.util.Range
import com.pedro.common.ConnectChecker
import com.pedro.common.socket.TcpStreamSocketImp
import com.pedro.encoder.input.video.Camera2ApiManager
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.view.OpenGlView
import com.pellavio.app.data.local.LiveSilhouetteFilter
import io.ktor.utils.io.readByte
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.net.URI

class RtmpCamera2(
    private val openGlView: OpenGlView,
    private val connectChecker: ConnectChecker,
) {
    /** The filters of the GL pipeline, in the order they were added. */
    class GlInterface {
        val filters = mutableListOf<LiveSilhouetteFilter>()
        fun addFilter(filter: LiveSilhouetteFilter) { filters += filter }
    }

    private val glInterface = GlInterface()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var streamJob: Job? = null
    private var imageCallback: Camera2ApiManager.ImageCallback? = null
    private var audioEnabled = true
    private var videoBitrate = 0
    private var zoom = 1f

    @Volatile
    var isStreaming: Boolean = false
        private set

    /** Stays false: there is no camera device to preview. */
    var isOnPreview: Boolean = false
        private set

    fun getGlInterface(): GlInterface = glInterface

    fun addImageListener(width: Int, height: Int, format: Int, maxImages: Int, autoClose: Boolean, listener: Camera2ApiManager.ImageCallback) {
        imageCallback = listener
    }

    fun removeImageListener() { imageCallback = null }

    fun startPreview(facing: CameraHelper.Facing, width: Int, height: Int, fps: Int, rotation: Int) {
        // No camera device: the preview stays off, as on a device whose camera cannot be opened.
        isOnPreview = false
    }

    fun stopPreview() { isOnPreview = false }

    fun switchCamera() {}

    fun getZoomRange(): Range<Float> = Range(1f, 1f)

    fun setZoom(level: Float) { zoom = level.coerceIn(getZoomRange().lower, getZoomRange().upper) }

    fun enableAudio() { audioEnabled = true }

    fun disableAudio() { audioEnabled = false }

    /** The encoder settings are only checked here; they take effect when a stream starts. */
    fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean): Boolean = bitrate > 0 && sampleRate > 0

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, iFrameInterval: Int, rotation: Int): Boolean {
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0) return false
        videoBitrate = bitrate
        return true
    }

    fun setVideoBitrateOnFly(bitrate: Int) { videoBitrate = bitrate }

    /** Connects to rtmp(s)://host[:port]/app/key and reports the outcome through the ConnectChecker. */
    fun startStream(url: String) {
        if (isStreaming) return
        isStreaming = true
        connectChecker.onConnectionStarted(url)
        streamJob = scope.launch {
            val reason = try {
                val uri = URI(url)
                val secured = uri.scheme == "rtmps"
                val host = uri.host ?: throw IllegalArgumentException("Endpoint malformed, should be: rtmp://ip:port/appname/streamname")
                val port = if (uri.port > 0) uri.port else if (secured) 443 else 1935
                val socket = TcpStreamSocketImp(host, port, secured)
                try {
                    withTimeout(5_000) {
                        socket.connect()
                        // Handshake C0 (version 3) and C1 (time, zero, 1528 bytes).
                        val output = socket.output!!
                        output.writeByte(3)
                        output.writeFully(ByteArray(1536))
                        output.flush()
                        val s0 = socket.input!!.readByte()
                        if (s0.toInt() != 3) "Handshake failed" else "No video source: camera not available"
                    }
                } finally {
                    socket.close()
                }
            } catch (e: Exception) {
                "Error configure stream, ${e.message ?: e.javaClass.simpleName}"
            }
            if (isStreaming) {
                isStreaming = false
                connectChecker.onConnectionFailed(reason)
            }
        }
    }

    fun stopStream() {
        val wasStreaming = isStreaming
        isStreaming = false
        streamJob?.cancel()
        streamJob = null
        if (wasStreaming) connectChecker.onDisconnect()
    }
}
