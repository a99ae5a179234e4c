/*
 * Writes a fixed set of six ARGB colours into the preferences repository, for primary, accent,
 * both bubbles, bar and background, then posts a status message. Each 0xFF hex literal exceeds Int
 * range, so it is a Long, which is why toInt() is needed.
 */
package com.pellavio.app.ui

/** UI-Farbpresets */
internal class MainViewModelApplyPresetBlue(
    private val `$this`: MainViewModel
) {
    suspend fun run() {
        `$this`.prefsRepository.updatePrimaryColor(0xFF0D1F3C.toInt())
        `$this`.prefsRepository.updateAccentColor(0xFF1565C0.toInt())
        `$this`.prefsRepository.updateBubbleColor(0xFFFFFDE7.toInt())
        `$this`.prefsRepository.updateBubbleColorPartner(0xFFBBDEFB.toInt())
        `$this`.prefsRepository.updateBarColor(0xFFFFFFFF.toInt())
        `$this`.prefsRepository.updateBackgroundColor(0xFFFFFFFF.toInt())
        `$this`._statusMessage.value = "Lethe Blau-Design angewendet"
    }
}
