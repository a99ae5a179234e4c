/*
 * Analyzes audio at a URL, using the cached local file when present, and republishes every cached
 * waveform as a new map.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.AudioWaveformAnalyzer

suspend fun MainViewModel.loadWaveformForUrl(url: String) {
        val cached = mediaCache.get(url, "audio")
        val path = cached?.absolutePath ?: url
        val waveform = AudioWaveformAnalyzer.analyze(path)
        _waveformCache.put(url, waveform)
        _waveformMap.value = buildMap { putAll(_waveformCache.snapshot()) }
    }
