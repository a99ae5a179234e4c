/*
 * Shows an inbox icon with a count of incoming nearby likes, read from a State list so the badge
 * updates whenever that list changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pellavio.app.data.network.NearbyLikeIncoming

internal class NearbyIncomingLikesBadge(
    private val incomingLikes: State<List<NearbyLikeIncoming>>,
) {
    @Composable
    operator fun invoke() {
                BadgedBox(
                    badge = {
                        if (incomingLikes.value.isNotEmpty()) {
                            Badge {
                                Text(incomingLikes.value.size.toString())
                            }
                        }
                    },
                ) {
                    // A null contentDescription gives the icon no spoken label; only the badge
                    // number is read as text.
                    Icon(Icons.Outlined.Inbox, contentDescription = null)
                }
    }
}
