/*
 * Confirm handler that runs the delete callback first and then clears the flag showing the confirm
 * dialog.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

class DeleteConfirmAction(
    private val onDelete: () -> Unit,
    private val showDeleteConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onDelete()
        showDeleteConfirmState.value = false
    }
}
