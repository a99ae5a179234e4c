package com.pellavio.app.data.local

/**
 * Colour filters of the spark editor, in the order the filter strip shows them. [label] is the
 * text under each preview; [rgbMatrix] is the column-major 4×4 matrix (as media3's RgbMatrix
 * takes it) that the export applies to (r, g, b, 1), or null for [NONE].
 */
enum class SparkFilterId(val label: String) {
    NONE("Original"),
    VIVID("Lebhaft"),
    WARM("Warm"),
    COOL("Kühl"),
    FADED("Verblasst"),
    MONO("Schwarzweiß"),
    SEPIA("Sepia");

    val rgbMatrix: FloatArray?
        get() = when (this) {
            NONE -> null
            VIVID -> VideoTranscoder.colorMatrix(ColorAdjustments(contrast = 0.15f, saturation = 0.4f))
            // Channel gains: red and green up, blue down for warm; the reverse for cool.
            WARM -> gains(1.1f, 1.02f, 0.85f)
            COOL -> gains(0.9f, 1f, 1.12f)
            FADED -> VideoTranscoder.colorMatrix(ColorAdjustments(brightness = 0.1f, contrast = -0.25f, saturation = -0.3f))
            MONO -> VideoTranscoder.colorMatrix(ColorAdjustments(saturation = -1f))
            // The classic sepia rows, written column by column.
            SEPIA -> floatArrayOf(
                0.393f, 0.349f, 0.272f, 0f,
                0.769f, 0.686f, 0.534f, 0f,
                0.189f, 0.168f, 0.131f, 0f,
                0f, 0f, 0f, 1f,
            )
        }

    private fun gains(r: Float, g: Float, b: Float) = floatArrayOf(
        r, 0f, 0f, 0f,
        0f, g, 0f, 0f,
        0f, 0f, b, 0f,
        0f, 0f, 0f, 1f,
    )
}
