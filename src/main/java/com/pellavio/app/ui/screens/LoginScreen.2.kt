package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel

/**
 * These helpers only read or write state.value; a write makes any composable that reads that state
 * recompose.
 */
private fun readText6(state: MutableState<String>): String = state.value

fun readText9(state: MutableState<String>): String = state.value

fun readText12(state: MutableState<String>): String = state.value

fun readText15(state: MutableState<String>): String = state.value

fun readText18(state: MutableState<String>): String = state.value

fun readFlag21(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag22(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag24(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag25(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag27(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag28(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag30(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag31(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag34(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readText36(state: MutableState<String>): String = state.value

fun readText39(state: MutableState<String>): String = state.value

fun readText42(state: MutableState<String>): String = state.value

private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag46(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText48(state: MutableState<String>): String = state.value

fun readText51(state: MutableState<String>): String = state.value

private fun readFlag54(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag55(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText57(state: MutableState<String>): String = state.value

fun readText60(state: MutableState<String>): String = state.value

fun readText63(state: MutableState<String>): String = state.value

fun readFlag66(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag67(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag69(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag70(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText72(state: MutableState<String>): String = state.value

private fun readFlag75(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag76(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readFlag78(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag79(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag82(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText84(state: MutableState<String>): String = state.value

fun readText87(state: MutableState<String>): String = state.value

fun readText90(state: MutableState<String>): String = state.value

fun readText93(state: MutableState<String>): String = state.value

fun readFlag96(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag97(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag99(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag100(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readText102(state: MutableState<String>): String = state.value

fun readText105(state: MutableState<String>): String = state.value

private fun readFlag108(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag109(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText111(state: MutableState<String>): String = state.value

fun readFlag114(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag115(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readText117(state: MutableState<String>): String = state.value

fun readCount120(state: MutableState<Int>): Int = state.value

fun writeCount121(state: MutableState<Int>, count: Int) { state.value = count }

fun readFlag123(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag124(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText126(state: MutableState<String>): String = state.value

fun readText129(state: MutableState<String>): String = state.value

fun readFlag157(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag158(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun loginButtonClick(
    isValid: Boolean,
    model: MainViewModel,
    account: String,
    isRegisterMode: MutableState<Boolean>,
    useDateCheck: MutableState<Boolean>,
    dateText: MutableState<String>,
    idText: MutableState<String>,
    nameText: MutableState<String>,
    emailText: MutableState<String>,
    isSending: MutableState<Boolean>,
    errorText: MutableState<String?>,
    otpText: MutableState<String>,
    otpSent: MutableState<Boolean>,
    resendCount: MutableState<Int>,
    usernameText: MutableState<String>,
    rememberFlag: MutableState<Boolean>,
    biometricFlag: MutableState<Boolean>,
) {
    // Register mode checks its fields locally before asking for a code, while login mode calls the
    // model directly with none of these checks.
    if (readFlag24(isRegisterMode)) {
        // With the date check off, the date and id fields are ignored entirely and only the name,
        // email and isValid checks apply.
        val isDateValid = if (readFlag123(useDateCheck)) {
            // matches() needs the whole string to fit, so extra text fails, but only the digit
            // shape is checked: "9999-99-99" passes. The id must be exactly 36 characters long.
            Regex("""\d{4}-\d{2}-\d{2}""").matches(readText126(dateText)) && readText129(idText).length == 36
        } else {
            true
        }
        // If any check fails nothing changes: no error text is set and isSending keeps its old
        // value.
        if (isValid && readText12(nameText).isNotBlank() && readText9(emailText).isNotBlank() && isDateValid) {
            // The error and code fields are cleared before the request, so text from an earlier
            // attempt is not shown while waiting.
            writeFlag115(isSending, true)
            setText118(errorText, null)
            setText112(otpText, "")
            model.sendRegistrationOtp(account) { success, msg ->
                writeFlag115(isSending, false)
                if (success) {
                    writeFlag109(otpSent, true)
                    // Counts successful sends only, so the first success takes it from 0 to 1. A
                    // failed send leaves otpSent and the count unchanged.
                    writeCount121(resendCount, readCount120(resendCount) + 1)
                } else {
                    setText118(errorText, msg)
                }
            }
        }
    } else {
        // rememberFlag and biometricFlag are read at click time, so their current values are the
        // ones sent.
        model.login(account, readText18(usernameText), readFlag27(rememberFlag), readFlag30(biometricFlag))
    }
}

private fun clearStatusClick(model: MainViewModel, state: MutableState<Boolean>) {
    // Toggles rather than sets, so each call flips the flag; the model's status is cleared after
    // the flip.
    writeFlag25(state, !readFlag24(state))
    model.clearStatus()
}

fun readText214(state: MutableState<String>): String = state.value

fun readCount217(state: MutableState<Int>): Int = state.value

fun writeCount218(state: MutableState<Int>, count: Int) { state.value = count }
