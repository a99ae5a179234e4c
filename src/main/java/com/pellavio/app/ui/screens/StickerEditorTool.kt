/*
 * Public enum of four tools, NONE included, visible outside this module.
 */
package com.pellavio.app.ui.screens

enum class StickerEditorTool { NONE, BRUSH, TEXT, EMOJI }
