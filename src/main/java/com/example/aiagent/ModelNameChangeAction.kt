/*
 * Text-change callback that writes each edited name into the name state without touching any model
 * object.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

class ModelNameChangeAction(private val modelNameState: MutableState<String>): (String) -> Unit {
    override fun invoke(name: String) {
        modelNameState.value = name
    }
}
