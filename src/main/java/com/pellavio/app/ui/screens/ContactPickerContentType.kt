/*
 * Wraps a per-contact content-type function so a lazy list can ask for a type by index, using
 * items[index].
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity

internal class ContactPickerContentType(
  private val contentType: Function1<ContactEntity, Any?>,
  private val items: List<ContactEntity>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
