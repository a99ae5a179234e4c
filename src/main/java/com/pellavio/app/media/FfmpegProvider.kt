package com.pellavio.app.media

/**
 * Seam over the FFmpeg backend that renders overlays into videos.
 *
 * Bound to [FfmpegKitProvider] in [FfmpegProviderModule].
 */
interface FfmpegProvider
