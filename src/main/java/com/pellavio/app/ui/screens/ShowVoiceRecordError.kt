/*
 * Shows a pending voice recording error as a long toast, then clears it in the view model so it is
 * not shown again. A null value does nothing.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.pellavio.app.ui.MainViewModel

/** Moved out of ChatScreen */
internal suspend fun showVoiceRecordError(context: Context, viewModel: MainViewModel, voiceRecordError: State<String?>) {
        voiceRecordError.value?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            viewModel.setVoiceRecordError(null)
        }
    }
