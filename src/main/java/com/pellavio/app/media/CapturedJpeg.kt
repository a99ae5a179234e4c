package com.pellavio.app.media

/** Ein aufgenommenes JPEG im Speicher, mit der Drehung, die die Kamera dazu meldet. */
class CapturedJpeg(
    val bytes: ByteArray,
    val rotationDegrees: Int,
)
