/*
 * Deletes the file through FileManager, picks a success or failure toast from its boolean result,
 * and hides the file menu.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal class FileDeleteAction(
    private val file: File,
    private val context: Context,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        if (FileManager.delete(file)) {
            Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
        }
        // Runs after both branches, so the menu closes even when deletion fails.
        showMenu.value = false
    }
}
