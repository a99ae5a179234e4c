package com.pellavio.app.ui.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Fingerabdruck- bzw. Gesichtsentsperrung für App-Sperre und biometrische Anmeldung.
 *
 * Erlaubt ist jede Biometrie der Klasse "weak"; es wird kein Schlüssel entsperrt, der Prompt
 * bestätigt nur die Person am Gerät.
 */
class BiometricHelper(private val context: Context) {

    /**
     * True, wenn das Gerät Biometrie hat und mindestens ein Fingerabdruck oder Gesicht
     * eingerichtet ist. Ohne Hardware, ohne Einrichtung oder bei gesperrtem Sensor false.
     */
    fun canAuthenticate(): Boolean =
        hasBiometricHardware() &&
            BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    // A device without any biometric sensor feature is taken at its word, whatever the biometric
    // service answers.
    private fun hasBiometricHardware(): Boolean {
        val pm = context.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ||
            pm.hasSystemFeature(PackageManager.FEATURE_FACE) ||
            pm.hasSystemFeature(PackageManager.FEATURE_IRIS)
    }

    /**
     * Zeigt den Biometrie-Dialog über [activity].
     *
     * - Erfolg: [onSuccess].
     * - Biometrie nicht verfügbar, gesperrt (zu viele Versuche) oder ein anderer Fehler:
     *   [onFallbackToPin] und [onError] mit der Meldung.
     * - Mit [onFallbackToPin] trägt der Dialog den Button "PIN verwenden", der zur PIN wechselt;
     *   ohne heißt er "Abbrechen".
     * - Abbruch durch Wischen/Zurück oder den Abbrechen-Button: nichts, der Aufrufer bietet den
     *   Dialog erneut an.
     * Ein einzelner nicht erkannter Finger lässt den Dialog offen.
     */
    fun showPrompt(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onFallbackToPin: (() -> Unit)? = null,
        onError: (String) -> Unit = {},
    ) {
        if (!canAuthenticate()) {
            onFallbackToPin?.invoke()
            onError("Biometrische Anmeldung ist auf diesem Gerät nicht verfügbar.")
            return
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                when (errorCode) {
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> onFallbackToPin?.invoke()
                    BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED -> Unit
                    else -> {
                        onFallbackToPin?.invoke()
                        onError(errString.toString())
                    }
                }
            }
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Lethe entsperren")
            .setSubtitle("Mit Fingerabdruck oder Gesicht bestätigen")
            .setNegativeButtonText(if (onFallbackToPin != null) "PIN verwenden" else "Abbrechen")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(promptInfo)
    }

    private companion object {
        const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
    }
}
