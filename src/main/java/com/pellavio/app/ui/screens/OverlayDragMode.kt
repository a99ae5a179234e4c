/*
 * Drag modes for an overlay: none, move, rotate or scale.
 */
package com.pellavio.app.ui.screens

enum class OverlayDragMode { NONE, MOVE, ROTATE, SCALE }
