/*
 * Lists the phases of the creator screen, including a multi-image GIF phase.
 */
package com.pellavio.app.ui.screens

internal enum class CreatorPhase {
    SOURCE_PICK,
    RANGE_SELECT,
    CROP,
    EDITOR,
    PROCESSING,
    MULTI_IMAGE_GIF,
}
