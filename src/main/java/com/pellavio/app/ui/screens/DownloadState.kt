/*
 * Represents a download as idle, in progress with a progress value, finished, or failed with a
 * message.
 */
package com.pellavio.app.ui.screens

internal sealed class DownloadState {
    object Idle : DownloadState()
    data class Downloading(val progress: Float) : DownloadState()
    object Done : DownloadState()
    data class Error(val message: String) : DownloadState()
}
