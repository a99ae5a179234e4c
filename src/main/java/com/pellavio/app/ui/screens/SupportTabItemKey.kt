/*
 * Turns a per-ticket key function into an index-based one, taking the key from the ticket at that
 * position in items.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.AdminSupportTicket

internal class SupportTabItemKey(
    private val key: (AdminSupportTicket) -> Any,
    private val items: List<AdminSupportTicket>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
