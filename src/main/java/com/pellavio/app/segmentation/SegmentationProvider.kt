package com.pellavio.app.segmentation

import android.graphics.Bitmap

/**
 * Seam over the segmentation backend.
 *
 * Bound to [MlKitSegmentationProvider] in [SegmentationProviderModule].
 */
interface SegmentationProvider {
    /**
     * Run segmentation on one camera frame.
     * @param bitmap Frame to segment.
     * @param rotationDegrees Frame rotation in degrees.
     */
    fun segment(bitmap: Bitmap, rotationDegrees: Int): SegmentationMask

    /**
     * Releases the backend's resources. The binding is a singleton, so this closes the one
     * instance everyone shares.
     */
    fun close()
}
