/*
 * Empties the shared chat message list, shows a short confirmation toast, then hides the manage
 * dialog by setting its flag to false.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ChatClearAllAction(
    private val messages: MutableList<Message>,
    private val context: Context,
    private val showManageDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        messages.clear()
        Toast.makeText(context, "已清空所有记录", Toast.LENGTH_SHORT).show()
        showManageDialog.value = false
    }
}
