/*
 * Save handler that copies the edited name into the model, reports the changed model through the
 * update callback and confirms with a toast.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ModelSaveAction(
    private val model: ModelConfig,
    private val onUpdate: (ModelConfig) -> Unit,
    private val context: Context,
    private val modelNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // An unchanged name is a no-op, so there is no assignment, no callback and no toast.
        if (modelNameState.value != model.name) {
            model.name = modelNameState.value
            onUpdate(model)
            Toast.makeText(context, "模型已保存", Toast.LENGTH_SHORT).show()
        }
    }

}
