/*
 * Holds a reference to the MainViewModel and declares no members.
 */
package com.pellavio.app.ui

internal class MainViewModelApplyLiveKeySyncPayload(
    private val `$this`: MainViewModel
)
