/*
 * Binds an application's id into the reject callback, so the caller only supplies the reason.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorApplicationResponse

internal class RejectApplicationAction(
    private val onReject: (String, String) -> Unit,
    private val app: CreatorApplicationResponse,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        onReject(app.id, reason)
    }
}
