/*
 * Immutable pair of integer id and emoji string, compared by both fields.
 */
package com.pellavio.app.ui.screens

internal data class PlacedSticker(
    val id    : Int,
    val emoji : String
)
