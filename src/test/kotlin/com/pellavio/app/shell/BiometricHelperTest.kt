/*
 * Checks canAuthenticate without a fingerprint sensor, with one, and with one but nothing
 * enrolled. It also checks that showPrompt falls back to PIN when biometrics are unavailable.
 */
package com.pellavio.app.shell

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.ui.utils.BiometricHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class BiometricHelperTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun withoutBiometricsThePromptFallsBackToPin() {
        val helper = BiometricHelper(context)
        // The fingerprint feature is not set yet, so the helper reports no biometrics.
        assertFalse(helper.canAuthenticate())

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var success = 0
        var fallback = 0
        val errors = mutableListOf<String>()
        // Each callback counts its calls, so the asserts below can tell one call apart from
        // several.
        helper.showPrompt(activity, onSuccess = { success++ }, onFallbackToPin = { fallback++ }, onError = { errors += it })
        assertEquals(0, success)
        assertEquals(1, fallback)
        // With no biometrics the prompt is not shown: there is exactly one fallback to PIN, one
        // error and no success.
        assertEquals(1, errors.size)

        // With a fingerprint sensor the biometric service decides (Robolectric's: enrolled).
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        assertTrue(helper.canAuthenticate())
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        // Once the sensor exists, the helper follows the biometric manager's answer, so nothing
        // enrolled means false.
        assertFalse(helper.canAuthenticate())
    }
}
