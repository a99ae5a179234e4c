/*
 * Defines a private lambda that returns null for any input it receives.
 */
package com.pellavio.app.ui.screens

private val DefaultContentType: (Any?) -> Nothing? = { _ -> null }
