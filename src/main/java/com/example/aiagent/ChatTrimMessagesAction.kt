/*
 * Removes up to 50 of the oldest chat messages from the front of the shared list, toasts the
 * count, and hides the manage dialog.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ChatTrimMessagesAction(
    private val messages: MutableList<Message>,
    private val context: Context,
    private val showManageDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        // The count is capped at the list size: with 12 messages, 12 are removed and the toast
        // reports 12.
        val count = minOf(50, messages.size)
        repeat(count) {
            if (messages.isNotEmpty()) messages.removeAt(0)
        }
        Toast.makeText(context, "已删除前 $count 条", Toast.LENGTH_SHORT).show()
        showManageDialog.value = false
    }
}
