package com.pellavio.app.ui.screens

/**
 * Default content type for lazy list items: always null.
 */
object DefaultItemContentType : Function1<Any?, Nothing?> {
  /**
   * Every item gets the same null type, whatever its argument.
   */
  override fun invoke(ignored: Any?): Nothing? = null
}
