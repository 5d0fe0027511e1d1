/*
 * Dismiss handler that hides the delete confirm dialog by setting its flag false, deleting
 * nothing.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

class DismissDeleteConfirmAction(private val showDeleteConfirmState: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showDeleteConfirmState.value = false
    }
}
