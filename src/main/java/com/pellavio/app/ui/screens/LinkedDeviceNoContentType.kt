/*
 * A content-type function that returns null for any item it is given.
 */
package com.pellavio.app.ui.screens

object LinkedDeviceNoContentType {
    operator fun invoke(item: Any?): Nothing? = null
}
