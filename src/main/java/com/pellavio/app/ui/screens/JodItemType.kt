/*
 * Lists the six kinds of pickup a JodItem can carry.
 */
package com.pellavio.app.ui.screens

internal enum class JodItemType { SPRING, JETPACK, SHIELD, HEART, BUBBLE, WORMHOLE }
