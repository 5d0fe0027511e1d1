package com.example.aiagent

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击列表项：文件夹成为当前目录，文件读取后在内容对话框中显示。
 */
internal class FileScreenOpenItem(
    private val file: File,
    private val scope: CoroutineScope,
    private val currentDir: MutableState<File>,
    private val context: Context,
    private val fileContent: MutableState<String>,
    private val showContentDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        if (file.isDirectory) {
            currentDir.value = file
        } else {
            scope.launch { readFileContent(file, context, fileContent, showContentDialog) }
        }
    }
}
