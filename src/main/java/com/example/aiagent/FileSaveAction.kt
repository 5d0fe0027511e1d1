/*
 * Save handler for the edit dialog that writes the current edit text into the file held in the
 * editing state, shows a short toast and then closes the dialog.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

class FileSaveAction(
    private val editingFileState: MutableState<File?>,
    private val context: Context,
    private val editTextState: MutableState<String>,
    private val showEditDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With no file in the editing state nothing happens: no write, no toast, and the dialog
        // stays open.
        editingFileState.value?.let {
            FileManager.writeText(it, editTextState.value)
            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
            showEditDialogState.value = false
        }
    }

}
