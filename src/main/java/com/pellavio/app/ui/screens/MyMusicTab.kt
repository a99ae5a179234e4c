/*
 * Three tabs, each with the German label shown for it.
 */
package com.pellavio.app.ui.screens

internal enum class MyMusicTab(val label: String) {
    LIBRARY("Bibliothek"),
    FAVORITES("Favoriten"),
    PLAYLISTS("Playlists")
}
