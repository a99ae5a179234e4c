/*
 * Draws one list row. It casts the item at idx to an application and passes it to BewerbungCard,
 * along with action objects that bind that application's id to the screen-level approve, reject
 * and message callbacks.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pellavio.app.data.network.CreatorApplicationResponse

@Composable
internal fun LazyItemScope.BewerbungenTabItemContent(
    items: List<Any?>,
    idx: Int,
    contentTypeLabels: Map<String, String>,
    onApprove: (String) -> Unit,
    onReject: (String, String) -> Unit,
    onSendMessage: (String, String, () -> Unit, (String) -> Unit) -> Unit,
) {
    // The cast throws ClassCastException if the item at idx is not a CreatorApplicationResponse.
    val app = items[idx] as CreatorApplicationResponse
    BewerbungCard(
        app = app,
        contentTypeLabels = contentTypeLabels,
        onApprove = remember(onApprove, app) { ApproveApplicationAction(onApprove, app) },
        onReject = remember(onReject, app) { RejectApplicationAction(onReject, app) },
        onSendMessage = remember(onSendMessage, app) { SendMessageAction(onSendMessage, app) },
    )
}
