/*
 * NONE plus eight handles: four corners, then four edges.
 */
package com.pellavio.app.ui.screens

internal enum class StatusCropHandle { NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, BOTTOM, LEFT, RIGHT }
