package com.pellavio.app.data.local

/**
 * Dữ liệu sóng được xử lý từ âm thanh cho trực quan hóa tần số.
 *
 * @param amplitudes Giá trị biên độ cho mỗi đoạn.
 * @param frequencies Giá trị tần số cho mỗi đoạn.
 */
data class WaveformData(
    val amplitudes: FloatArray = FloatArray(80),
    val frequencies: FloatArray = FloatArray(80),
) {
    /**
     * The count comes from amplitudes alone. With the defaults, both arrays hold 80 zeros.
     */
    val segmentCount: Int get() = amplitudes.size
}
