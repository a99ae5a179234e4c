// STAND-IN: RootEncoder (com.pedro.*) is not served by any registry here. This stands in for
// RootEncoder's com.pedro.encoder.input.video.CameraHelper (only the lens facing).
package com.pedro.encoder.input.video

object CameraHelper {
    enum class Facing { BACK, FRONT }
}
