/*
 * Exposes the view model's appointment load for one group id as a suspend call, for running inside
 * a coroutine.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadGroupAppointments

internal class GroupInfoScreenLoadAppointments(
    private val viewModel: MainViewModel,
    private val groupId: String
) {
    suspend operator fun invoke() {
        viewModel.loadGroupAppointments(groupId)
    }
}
