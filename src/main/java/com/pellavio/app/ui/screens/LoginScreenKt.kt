/*
 * Wraps Compose state cells in small named functions, so callers read or replace a value through a
 * function instead of touching value directly. Getters take a read-only State and return its
 * current value. Setters take a MutableState and overwrite it, with no checking or merging. No
 * function keeps state of its own: the caller owns every cell, and a getter and a setter given the
 * same cell agree because both go through its single value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.NewDeviceState

// Read and write helpers for the state cells held by SmsOtpTimerSection and LoginScreen.

internal fun smsCountdown(state: MutableState<Int>): Int {
    // Reading value inside a composable registers the read, so a later setSmsCountdown on the same
    // cell recomposes whatever showed the countdown.
    return state.value
}

/**
 * Stores v as given; nothing clamps it, so zero or a negative count passes straight through and
 * any stop-at-zero rule lives in the caller.
 */
internal fun setSmsCountdown(state: MutableState<Int>, v: Int) { state.value = v }

private fun isSmsTimerRunning(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Only this write changes the flag; none of the helpers here ties it to the countdown value, so
 * the caller keeps the two consistent.
 */
internal fun setSmsTimerRunning(state: MutableState<Boolean>, v: Boolean) { state.value = v }

internal fun smsOtpInput(state: MutableState<String>): String {
    return state.value
}

internal fun isSmsResendEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setSmsResendEnabled(state: MutableState<Boolean>, v: Boolean) { state.value = v }

internal fun smsOtpPhone(state: MutableState<String>): String {
    return state.value
}

/**
 * Takes State rather than MutableState, so it accepts read-only holders; nothing in this file can
 * write preferences back.
 */
internal fun userPreferences(state: State<UserPreferences>): UserPreferences {
    return state.value
}

private fun isLoginBusy(state: State<Boolean>): Boolean {
    return state.value
}

internal fun loginCode(state: State<String>): String {
    return state.value
}

private fun savedAccounts(state: State<List<ProfileManager.SavedAccount>>): List<ProfileManager.SavedAccount> {
    return state.value
}

/**
 * Each numbered setter from here on replaces the whole string with v. No trimming, length limit or
 * filtering happens, so pasted text with spaces is stored exactly as given.
 */
internal fun setLoginInput1(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput2(state: MutableState<String>, v: String) { state.value = v }

private fun setLoginInput3(state: MutableState<String>, v: String) { state.value = v }

private fun setLoginInput4(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput5(state: MutableState<String>, v: String) { state.value = v }

private fun setLoginInput6(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput7(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput8(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput9(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput10(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput11(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput12(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput13(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput14(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput15(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput16(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput17(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput18(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput19(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput20(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput21(state: MutableState<String>, v: String) { state.value = v }

internal fun setLoginInput22(state: MutableState<String>, v: String) { state.value = v }

private fun setLoginInput23(state: MutableState<String>, v: String) { state.value = v }

private fun setLoginInput24(state: MutableState<String>, v: String) { state.value = v }

internal fun loginMessage(state: State<String>): String {
    return state.value
}

/**
 * Returns whatever NewDeviceState the cell holds; any branching on it happens in the caller.
 */
internal fun newDeviceState(state: State<NewDeviceState>): NewDeviceState {
    return state.value
}

/**
 * Overwrites the code in full; any check against newDeviceState is left to the caller.
 */
internal fun setNewDeviceCode(state: MutableState<String>, v: String) { state.value = v }

internal fun newDeviceMessage(state: State<String>): String {
    return state.value
}

internal fun isNewDeviceBusy(state: State<Boolean>): Boolean {
    return state.value
}

/**
 * Stores the text unchanged, like the login setters; an empty string clears the field.
 */
internal fun setSmsOtpInput(state: MutableState<String>, v: String) { state.value = v }

/**
 * Replaces the stored phone outright; smsOtpPhone then returns this exact string.
 */
internal fun setSmsOtpPhone(state: MutableState<String>, v: String) { state.value = v }
