/*
 * Suspends while FileManager reads the whole file, then fills the editor text, records which file
 * is being edited, opens the edit dialog and hides the menu.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun loadFileForEdit(
    file: File,
    editText: MutableState<String>,
    editingFile: MutableState<File?>,
    showEditDialog: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
) {
    // If the read throws, the exception reaches the caller before any state is changed.
    val content = FileManager.readLargeFile(file)
    editText.value = content
    editingFile.value = file
    showEditDialog.value = true
    showMenu.value = false
}
