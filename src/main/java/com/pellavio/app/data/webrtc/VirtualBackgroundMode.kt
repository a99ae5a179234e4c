package com.pellavio.app.data.webrtc

/** What replaces the background behind the person in the own video: nothing, a blur, or an image. */
enum class VirtualBackgroundMode { NONE, BLUR, IMAGE }
