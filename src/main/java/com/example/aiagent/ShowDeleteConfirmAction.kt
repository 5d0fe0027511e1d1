/*
 * Handler that opens the delete confirm dialog by setting its shared flag true.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

class ShowDeleteConfirmAction(private val showDeleteConfirmState: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showDeleteConfirmState.value = true
    }
}
