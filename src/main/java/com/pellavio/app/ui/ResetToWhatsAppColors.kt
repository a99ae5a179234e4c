package com.pellavio.app.ui

/**
     * setzt alle Farben auf WhatsApp-Standard zurück
     */

suspend fun MainViewModel.resetToWhatsAppColors() {
        prefsRepository.updatePrimaryColor(0xFF075E54.toInt())      // WhatsApp Dunkelgrün
        prefsRepository.updateAccentColor(0xFF128C7E.toInt())       // WhatsApp Hellgrün
        prefsRepository.updateBubbleColor(0xFFDCF8C6.toInt())       // WhatsApp Grün für Bubbles
        // Set only after all three writes finish; a throwing write skips this message.
        _statusMessage.value = "Standard-Farben angewendet"
    }
