package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color

/** Dunkle Schrift- und Symbolfarbe der Menüs über Medien (Fotomenü des Vollbilds). */
internal val WhatsAppDarkText = Color(0xFF54656F)
