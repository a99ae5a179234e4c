package com.pellavio.app.ui.screens

// Default content type: every contact shares the same (null) type.
internal object ContactPickerDefaultKey : (Any?) -> Any? {
  /**
   * Returning null for every item puts all rows in one content type, so rows can reuse each
   * other's layouts.
   */
  override fun invoke(item: Any?): Any? = null
}
