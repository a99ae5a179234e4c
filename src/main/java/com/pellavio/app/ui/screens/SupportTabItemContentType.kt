/*
 * Turns a per-ticket content-type function into an index-based one by reading the ticket at that
 * index from items.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.AdminSupportTicket

internal class SupportTabItemContentType(
    private val contentType: (AdminSupportTicket) -> Any?,
    private val items: List<AdminSupportTicket>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
