/*
 * A pickup at a fixed world position; only collected can change after creation, and durationMs
 * defaults to zero.
 */
package com.pellavio.app.ui.screens

internal data class JodItem(
    val id: Int,
    val worldX: Float,
    val worldY: Float,
    val type: JodItemType,
    var collected: Boolean = false,
    val durationMs: Long = 0L
)
