/*
 * Three states: no handle, or the start or end one.
 */
package com.pellavio.app.ui.screens

internal enum class StatusMusicHandle { NONE, START, END }
