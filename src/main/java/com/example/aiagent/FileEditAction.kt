package com.example.aiagent

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 菜单「编辑」：读取文件并打开编辑对话框。
 */
internal class FileEditAction(
    private val scope: CoroutineScope,
    private val file: File,
    private val editText: MutableState<String>,
    private val editingFile: MutableState<File?>,
    private val showEditDialog: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        scope.launch { loadFileForEdit(file, editText, editingFile, showEditDialog, showMenu) }
    }
}
