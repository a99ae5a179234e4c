/*
 * Turns screen-on and screen-off broadcasts into online status updates for the signed-in user, run
 * in the view model's scope. Nothing is sent while no user is loaded.
 */
package com.pellavio.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class ScreenStateReceiver(private val model: MainViewModel) : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (model._currentUser.value == null) return
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // Display aus ⇒ offline melden.
                    model.viewModelScope.launch { model.updateOnlineStatus(false) }
                }
                // Screen off always reports offline, but screen on reports online only in the
                // foreground, so turning the screen on while the app is in the background leaves
                // the offline status as it is.
                Intent.ACTION_SCREEN_ON -> {
                    // Display an ⇒ nur online melden, wenn die App im Vordergrund ist.
                    if (model._isAppInForeground.value) {
                        model.viewModelScope.launch { model.updateOnlineStatus(true) }
                    }
                }
            }
        }
    }
