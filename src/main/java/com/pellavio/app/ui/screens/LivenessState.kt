/*
 * Liveness check stages: head pose prompts, capture, upload, then success or error.
 */
package com.pellavio.app.ui.screens

enum class LivenessState {
    LOOK_STRAIGHT, TURN_LEFT, TURN_RIGHT, CAPTURING, UPLOADING, SUCCESS, ERROR
}
