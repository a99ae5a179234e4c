package com.pellavio.app.segmentation

/** Result of running segmentation on one frame. */
data class SegmentationMask(
    val buffer: FloatArray,
    val width: Int,
    val height: Int,
)
