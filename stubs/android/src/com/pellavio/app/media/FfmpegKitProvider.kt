// STAND-IN: ffmpeg-kit is not served by any registry here. This replaces the FFmpeg backend of
// [FfmpegProvider].
package com.pellavio.app.media

import javax.inject.Inject

class FfmpegKitProvider @Inject constructor() : FfmpegProvider
