/*
 * Text-change callback that stores each new string in the shared edit text state, replacing the
 * previous value.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

class EditTextChangeAction(private val editTextState: MutableState<String>): (String) -> Unit {
    override fun invoke(text: String) {
        editTextState.value = text
    }
}
