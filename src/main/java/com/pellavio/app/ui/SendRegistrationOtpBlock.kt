/*
 * Requests a registration OTP for a phone number through the view model's API service and hands
 * the result to a callback on the main dispatcher. A returned response goes to
 * sendRegistrationOtpResult, and a thrown exception goes to SendRegistrationOtpFailureBlock.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.RegistrationOtpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendRegistrationOtpBlock(
    private val viewModel: MainViewModel,
    private val phoneNumber: String,
    private val onResult: (Boolean, String) -> Unit
) {
    suspend fun run() {
            try {
                val response = viewModel.apiService.sendRegistrationOtp(RegistrationOtpRequest(phoneNumber))
                withContext(Dispatchers.Main) {
                    sendRegistrationOtpResult(response, onResult)
                }
            } catch (ex: Exception) {
                // The failure path also switches to Main, so onResult runs on the main thread
                // either way.
                withContext(Dispatchers.Main) {
                    SendRegistrationOtpFailureBlock(onResult, ex).run()
                }
            }
    }
}
