/*
 * Wraps a per-contact key function so a lazy list can ask for keys by index.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity

internal class ContactPickerItemKey(
  private val key: Function1<ContactEntity, Any>,
  private val items: List<ContactEntity>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
