/*
 * Renames the file by appending a fixed suffix to its full name, toasts the result and hides the
 * file menu.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal class FileRenameAction(
    private val file: File,
    private val context: Context,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        // The suffix goes after any extension, so report.txt becomes report.txt_rename.
        val newName = "${file.name}_rename"
        if (FileManager.rename(file, newName)) {
            Toast.makeText(context, "已重命名为 $newName", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "重命名失败", Toast.LENGTH_SHORT).show()
        }
        showMenu.value = false
    }
}
