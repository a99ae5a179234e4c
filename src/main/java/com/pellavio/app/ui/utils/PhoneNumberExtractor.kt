package com.pellavio.app.ui.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Telefonnummern für das Login-Formular: die eigene Nummer des Geräts und die Aufteilung einer
 * gespeicherten Nummer in Vorwahl und Rufnummer.
 */
object PhoneNumberExtractor {

    /**
     * Die Nummer der SIM-Karte in E.164, oder null, wenn die Berechtigung fehlt, das Gerät keine
     * Nummer kennt oder sie sich nicht lesen lässt.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getOwnPhoneNumber(context: Context): String? {
        val granted = listOf(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) return null
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
        val raw = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getSystemService(SubscriptionManager::class.java)
                    ?.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId())
            } else {
                @Suppress("DEPRECATION")
                tm.line1Number
            }
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: SecurityException) {
            null
        }
        if (raw.isNullOrBlank()) return null
        // Without a "+", the number is read in the SIM's country.
        val region = tm.simCountryIso.orEmpty().uppercase().ifEmpty { "DE" }
        return try {
            val util = PhoneNumberUtil.getInstance()
            util.format(util.parse(raw, region), PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (_: NumberParseException) {
            null
        }
    }

    /**
     * Teilt eine Nummer in Vorwahl ("+49") und nationale Rufnummer ("1701234567"). Eine Nummer
     * ohne "+" oder eine, die sich nicht lesen lässt (etwa ein Benutzername), bleibt ganz als
     * Rufnummer stehen, mit leerer Vorwahl; buildE164 macht daraus wieder genau die Eingabe.
     */
    fun parseForDisplay(number: String): Pair<String, String> {
        val trimmed = number.trim()
        if (!trimmed.startsWith("+")) return "" to trimmed
        return try {
            val parsed = PhoneNumberUtil.getInstance().parse(trimmed, null)
            "+${parsed.countryCode}" to PhoneNumberUtil.getInstance().getNationalSignificantNumber(parsed)
        } catch (_: NumberParseException) {
            "" to trimmed
        }
    }
}
