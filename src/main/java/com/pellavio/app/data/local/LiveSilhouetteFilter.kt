package com.pellavio.app.data.local

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Silhouette effect of the creator live stream: keeps the person that the segmentation mask
 * marks in the camera picture and puts [background] (black while none is set) behind it.
 *
 * The mask and the background arrive from other threads ([updateMask] from the segmentation
 * executor); they are handed over and uploaded to textures on the GL thread in [draw], which
 * renders the camera texture into the bound framebuffer. While [enabled] is off, or before the
 * first mask, the camera picture passes through unchanged.
 */
class LiveSilhouetteFilter {
    @Volatile
    var enabled: Boolean = false

    val isEnabled: Boolean get() = enabled

    /** Picture behind the silhouette; null for black. */
    @Volatile
    var background: Bitmap? = null
        @JvmName("assignBackground") set(value) {
            field = value
            backgroundDirty = true
        }

    @Volatile private var backgroundDirty = false
    private val maskLock = Any()
    private var pendingMask: ByteBuffer? = null
    private var pendingMaskWidth = 0
    private var pendingMaskHeight = 0

    private var program = 0
    private val textures = IntArray(2) // mask, background
    private var hasMask = false
    private var hasBackground = false

    fun setBackground(bitmap: Bitmap?) {
        background = bitmap
    }

    /** Person confidences 0..1, row by row from the top; the newest mask replaces an unused one. */
    fun updateMask(mask: FloatArray, width: Int, height: Int) {
        if (width <= 0 || height <= 0 || mask.size < width * height) return
        val bytes = maskBytes(mask, width * height)
        synchronized(maskLock) {
            pendingMask = bytes
            pendingMaskWidth = width
            pendingMaskHeight = height
        }
    }

    /** Compiles the shader; call on the GL thread once its context is current. */
    fun initGl() {
        program = linkProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        GLES20.glGenTextures(2, textures, 0)
        for (t in textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        hasMask = false
        backgroundDirty = true
    }

    /** Draws [cameraTexture] (a GL_TEXTURE_2D) with the silhouette effect as a full-screen quad. */
    fun draw(cameraTexture: Int) {
        if (program == 0) return
        uploadPending()
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        QUAD.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, QUAD)
        GLES20.glEnableVertexAttribArray(position)
        QUAD.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, QUAD)
        GLES20.glEnableVertexAttribArray(texCoord)
        bindTexture(0, cameraTexture, "uCamera")
        bindTexture(1, textures[0], "uMask")
        bindTexture(2, textures[1], "uBackground")
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uActive"), if (enabled && hasMask) 1f else 0f)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHasBackground"), if (hasBackground) 1f else 0f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    /** Frees the GL objects; call on the GL thread. */
    fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        GLES20.glDeleteTextures(2, textures, 0)
        program = 0
        hasMask = false
        hasBackground = false
    }

    private fun uploadPending() {
        val mask: ByteBuffer?
        val w: Int
        val h: Int
        synchronized(maskLock) {
            mask = pendingMask; w = pendingMaskWidth; h = pendingMaskHeight
            pendingMask = null
        }
        if (mask != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mask)
            hasMask = true
        }
        if (backgroundDirty) {
            backgroundDirty = false
            val bmp = background?.takeIf { !it.isRecycled }
            if (bmp != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
            }
            hasBackground = bmp != null
        }
    }

    private fun bindTexture(unit: Int, texture: Int, uniform: String) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniform), unit)
    }

    private companion object {
        /** Confidence 0..1 → one byte per pixel, 1.0 becoming 255. */
        fun maskBytes(mask: FloatArray, count: Int): ByteBuffer {
            val out = ByteBuffer.allocateDirect(count)
            for (i in 0 until count) out.put((mask[i].coerceIn(0f, 1f) * 255f + 0.5f).toInt().toByte())
            out.flip()
            return out
        }

        // Interleaved x, y, s, t of a full-screen triangle strip.
        private val QUAD: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f))
        }

        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTex;
            void main() {
                gl_Position = aPosition;
                vTex = aTexCoord;
            }
        """

        // Mask and background are uploaded top row first, so they are read with t flipped.
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vTex;
            uniform sampler2D uCamera;
            uniform sampler2D uMask;
            uniform sampler2D uBackground;
            uniform float uActive;
            uniform float uHasBackground;
            void main() {
                vec4 cam = texture2D(uCamera, vTex);
                vec2 up = vec2(vTex.x, 1.0 - vTex.y);
                vec4 bg = uHasBackground > 0.5 ? texture2D(uBackground, up) : vec4(0.0, 0.0, 0.0, 1.0);
                float person = smoothstep(0.3, 0.7, texture2D(uMask, up).r);
                gl_FragColor = uActive > 0.5 ? mix(bg, cam, person) : cam;
            }
        """

        private fun linkProgram(vertex: String, fragment: String): Int {
            fun compile(type: Int, source: String): Int {
                val shader = GLES20.glCreateShader(type)
                GLES20.glShaderSource(shader, source)
                GLES20.glCompileShader(shader)
                val status = IntArray(1)
                GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
                if (status[0] == 0) {
                    val log = GLES20.glGetShaderInfoLog(shader)
                    GLES20.glDeleteShader(shader)
                    error("Shader: $log")
                }
                return shader
            }
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertex))
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment))
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            check(status[0] != 0) { "Programm: ${GLES20.glGetProgramInfoLog(program)}" }
            return program
        }
    }
}
