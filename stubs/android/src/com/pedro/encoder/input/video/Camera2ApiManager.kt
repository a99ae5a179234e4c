// STAND-IN: RootEncoder (com.pedro.*) is not served by any registry here. This stands in for
// RootEncoder's com.pedro.encoder.input.video.Camera2ApiManager (only its frame callback).
package com.pedro.encoder.input.video

import android.media.Image

class Camera2ApiManager {
    /** Receives the camera frames of an image listener. */
    interface ImageCallback {
        fun onImageAvailable(image: Image)
    }
}
