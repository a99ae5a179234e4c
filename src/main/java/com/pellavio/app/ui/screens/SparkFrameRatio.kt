/*
 * Pairs labels with quotient floats, for example "3:4" to 0.75; only ORIGINAL holds null.
 */
package com.pellavio.app.ui.screens

internal enum class SparkFrameRatio(val label: String, val ratio: Float?) {
    ORIGINAL("Original", null),
    R3_4("3:4", 3f / 4f),
    R4_3("4:3", 4f / 3f),
    R16_9("16:9", 16f / 9f),
    R9_16("9:16", 9f / 16f),
    R9_21("9:21", 9f / 21f),
    R21_9("21:9", 21f / 9f),
}
