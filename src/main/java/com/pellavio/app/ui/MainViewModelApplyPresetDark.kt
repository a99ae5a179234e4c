/*
 * Like the blue preset, writes a fixed colour set to the preferences repository and posts a status
 * message. Bar and background get 0x00000000, which already fits in an Int and so needs no
 * toInt(), unlike the 0xFF literals.
 */
package com.pellavio.app.ui

/** UI-Farbpresets */
internal class MainViewModelApplyPresetDark(
    private val `$this`: MainViewModel
) {
    suspend fun run() {
        `$this`.prefsRepository.updatePrimaryColor(0xFF0F1E35.toInt()) // dunkelblau
        `$this`.prefsRepository.updateAccentColor(0xFF4DA3FF.toInt()) // hellblau
        `$this`.prefsRepository.updateBubbleColor(0xFF1B3F8B.toInt()) // sent bubble
        `$this`.prefsRepository.updateBubbleColorPartner(0xFFC0DCF0.toInt()) // received — subtile blaue Tönung
        `$this`.prefsRepository.updateBarColor(0x00000000)
        `$this`.prefsRepository.updateBackgroundColor(0x00000000)
        `$this`._statusMessage.value = "Standard-Design angewendet"
    }
}
