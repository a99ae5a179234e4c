package com.pellavio.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.pellavio.app.ui.utils.PhoneNumberExtractor
import java.util.Locale

/** Ein Eintrag der Vorwahl-Auswahl: Ländercode ("DE"), Vorwahl ("+49") und Landesname. */
private data class CountryDialCode(val region: String, val code: String, val name: String) {
    /** Flaggen-Emoji aus den beiden Buchstaben des Ländercodes. */
    val flag: String
        get() = region.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}

/** Alle Länder, die libphonenumber kennt, nach Namen in der Sprache des Geräts sortiert. */
private fun countryDialCodes(): List<CountryDialCode> {
    val util = PhoneNumberUtil.getInstance()
    return util.supportedRegions.map { region ->
        CountryDialCode(region, "+${util.getCountryCodeForRegion(region)}", Locale("", region).getDisplayCountry(Locale.getDefault()))
    }.sortedBy { it.name }
}

/**
 * Telefonnummer-Feld mit Vorwahl-Auswahl. [countryCode] ist die Vorwahl mit "+" (oder leer für
 * "ohne Vorwahl": dann lässt sich auch ein Benutzername eintippen), [number] die Rufnummer, so
 * wie sie getippt wurde. Wird eine ganze Nummer mit "+" eingefügt, teilt das Feld sie auf.
 */
@Composable
fun PhoneInputField(
    countryCode: String,
    number: String,
    onCountryChange: (String) -> Unit,
    onNumberChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
) {
    val countries = remember { countryDialCodes() }
    var showPicker by remember { mutableStateOf(false) }

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            OutlinedButton(onClick = { showPicker = true }, shape = RoundedCornerShape(16.dp), modifier = Modifier.padding(top = 8.dp)) {
                // Several countries share a code (+1, +7, +44 ...); the flag shows the first match.
                val flag = countries.firstOrNull { it.code == countryCode }?.flag.orEmpty()
                Text(if (countryCode.isEmpty()) "—" else "$flag $countryCode".trim())
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = showPicker, onDismissRequest = { showPicker = false }, modifier = Modifier.heightIn(max = 360.dp)) {
                DropdownMenuItem(text = { Text("Ohne Vorwahl (Benutzername)") }, onClick = {
                    onCountryChange("")
                    showPicker = false
                })
                countries.forEach { c ->
                    DropdownMenuItem(text = { Text("${c.flag} ${c.name} (${c.code})") }, onClick = {
                        onCountryChange(c.code)
                        showPicker = false
                    })
                }
            }
        }
        OutlinedTextField(
            value = number,
            onValueChange = { v ->
                val (code, national) = PhoneNumberExtractor.parseForDisplay(v)
                // A full international number is split into prefix and number; anything else is
                // kept as typed.
                if (v.trim().startsWith("+") && !national.startsWith("+")) {
                    onCountryChange(code)
                    onNumberChange(national)
                } else {
                    onNumberChange(v)
                }
            },
            modifier = Modifier.weight(1f).semantics { contentType = ContentType.Username + ContentType.PhoneNumber },
            label = if (label.isNotEmpty()) {
                { Text(label) }
            } else null,
            keyboardOptions = KeyboardOptions(keyboardType = if (countryCode.isEmpty()) KeyboardType.Text else KeyboardType.Phone),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
    }
}

/**
 * Die volle Nummer in E.164 aus Vorwahl und Rufnummer, z. B. ("+49", "0170 1234567") ->
 * "+491701234567". Ohne Vorwahl oder mit Buchstaben (Benutzername) bleibt die Eingabe, wie sie
 * ist (ohne Leerzeichen am Rand); eine leere Rufnummer ergibt "".
 */
fun buildE164(countryCode: String, number: String): String {
    val input = number.trim()
    if (input.isEmpty() || countryCode.isBlank() || input.any { it.isLetter() }) return input
    val util = PhoneNumberUtil.getInstance()
    val code = countryCode.filter { it.isDigit() }.toIntOrNull() ?: return input
    return try {
        // libphonenumber drops the national trunk prefix (the "0" in Germany) where the country
        // uses one and keeps it where it belongs to the number (Italy).
        util.format(util.parse(input, util.getRegionCodeForCountryCode(code)), PhoneNumberUtil.PhoneNumberFormat.E164)
    } catch (_: NumberParseException) {
        val digits = input.filter { it.isDigit() }
        if (input.startsWith("+")) "+$digits" else "+$code${digits.trimStart('0')}"
    }
}
