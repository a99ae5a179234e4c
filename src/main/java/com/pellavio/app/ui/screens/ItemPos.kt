/*
 * Row and column pair, compared and hashed by both values.
 */
package com.pellavio.app.ui.screens

data class ItemPos(val row: Int, val col: Int)
