package com.pellavio.app.media

import androidx.camera.core.CameraSelector
import androidx.camera.extensions.ExtensionMode

/**
 * Ein Hersteller-Modus der Kamera ([ExtensionMode]) mit dem Selektor, der ihn bindet (siehe
 * [pickVendorExtension]).
 */
class VendorExtension(
    val mode: Int,
    val selector: CameraSelector,
) {
    /** Name des Modus für Log und Anzeige. */
    val label: String
        get() = when (mode) {
            ExtensionMode.HDR -> "HDR"
            ExtensionMode.AUTO -> "Auto"
            ExtensionMode.NIGHT -> "Nacht"
            else -> "Modus $mode"
        }
}
