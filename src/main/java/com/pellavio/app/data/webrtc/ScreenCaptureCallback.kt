/*
 * Gives MediaProjection a callback subclass that overrides nothing, so base-class defaults apply.
 */
package com.pellavio.app.data.webrtc

import android.media.projection.MediaProjection

class ScreenCaptureCallback internal constructor() : MediaProjection.Callback()
