/*
 * Draws a code block from a chat message, with a toolbar above it that holds fullscreen and
 * edit-toggle buttons on the left and a save-or-copy button on the right. All state is held in
 * MutableState objects passed in by the caller, so reads inside invoke recompose this block when
 * they change, and writes are seen by every other holder. editedCode is the one text source: the
 * editor writes it, the read-only view highlights it, copy reads it and save sends it to the view
 * model. isEditing picks which body is shown and what the right-hand button does.
 */
package com.pellavio.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Holds no state of its own and only wires the caller's states and the message together, so it can
 * be rebuilt on every recomposition without losing anything.
 */
class MessageCodeContent(
    private val editedCode: MutableState<String>,
    private val viewModel: MainViewModel?,
    private val message: MessageEntity,
    private val codeCtx: Context,
    private val isFullscreenCode: MutableState<Boolean>,
    private val isEditing: MutableState<Boolean>,
    private val copyDone: MutableState<Boolean>
) {

    /**
     * The invoke operator lets a caller draw the block by writing MessageCodeContent(...)() inside
     * a composable scope.
     */
    @Composable
    operator fun invoke() {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF2A2A3E))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only raises the flag; any fullscreen view must come from code that observes
                    // isFullscreenCode.
                    IconButton(
                        onClick = { isFullscreenCode.value = true },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_fullscreen),
                            contentDescription = "Full Screen",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFFBBBBBB)
                        )
                    }

                    // Flips edit mode without calling the view model. Leaving edit mode with this
                    // button keeps the typed text in editedCode and on screen, while only the
                    // right-hand button stores it.
                    IconButton(
                        onClick = { isEditing.value = !isEditing.value },
                        modifier = Modifier.size(28.dp)
                    ) {
                        // The icon matches the mode, showing the save icon while editing and the
                        // edit icon otherwise.
                        if (isEditing.value) {
                            Icon(
                                painter = painterResource(R.drawable.ic_save),
                                contentDescription = "Save code",
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFF4CAF50)
                            )
                        } else {
                            Icon(
                                painter = painterResource(R.drawable.ic_edit),
                                contentDescription = "Show Edit box",
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFF8BBCCC)
                            )
                        }
                    }
                }

                // The action depends on isEditing at click time: while editing it saves, otherwise
                // it copies.
                IconButton(
                    onClick = {
                        if (isEditing.value) {
                            // The edited code is stored as is
                            viewModel?.editMessage(
                                message.localId,
                                editedCode.value
                            )
                            // With a null viewModel nothing is stored, yet edit mode still ends
                            // here.
                            isEditing.value = false
                            // Clears the check mark, because the text copied earlier may differ
                            // from what was just saved.
                            copyDone.value = false
                        } else {
                            // Copies editedCode rather than the message's stored content, so edits
                            // are what land on the clipboard.
                            val clipboard = codeCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("code", editedCode.value))
                            // This class resets the flag only after a save, so the check icon
                            // stays after the first copy until then.
                            copyDone.value = true
                        }
                    },
                    modifier = Modifier.size(28.dp)
                ) {
                    if (isEditing.value) {
                        Icon(
                            painter = painterResource(R.drawable.ic_save),
                            contentDescription = "Save code",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF4CAF50)
                        )
                    } else {
                        // The icon and tint both follow copyDone, giving a green check after a
                        // copy and a grey copy icon before it.
                        Icon(
                            painter = painterResource(
                                if (copyDone.value) R.drawable.ic_check
                                else R.drawable.ic_copy
                            ),
                            contentDescription = "Copy code",
                            modifier = Modifier.size(16.dp),
                            tint = if (copyDone.value)
                                Color(0xFF4CAF50)
                            else
                                Color(0xFFBBBBBB)
                        )
                    }
                }
            }

            // The editor and the highlighted view both use editedCode, so switching modes shows
            // the same text.
            if(isEditing.value){
                BasicTextField(
                    value = editedCode.value,
                    onValueChange = { editedCode.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    textStyle = TextStyle(
                        color = Color(0xFFD4D4D4),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 19.sp
                    )
                )
            }else{
                // The scroll position is remembered only while this branch stays in composition,
                // so entering edit mode and coming back starts again at offset zero.
                val codeScrollState = rememberScrollState()
                // highlightCode runs again only when the text key changes, not on every
                // recomposition such as a copyDone change.
                Text(
                    text = remember(editedCode.value) {
                        highlightCode(editedCode.value)
                    },
                    modifier = Modifier
                        .horizontalScroll(codeScrollState)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 19.sp
                )
            }
        }
    }
}
