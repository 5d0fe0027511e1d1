/*
 * Dismiss handler that closes the edit dialog by clearing its flag, leaving the edit text state
 * unchanged.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

class DismissEditDialogAction(private val showEditDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditDialogState.value = false
    }

}
