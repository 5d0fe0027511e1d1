/*
 * Edit-button handler for the content dialog: it hides that dialog and copies the loaded file text
 * into the edit buffer, so editing starts from the content just shown.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

/**
 * 关闭内容对话框并将文件内容载入编辑文本（编辑按钮）
 */
internal class FileScreenEditContent(
    private val showContentDialog: MutableState<Boolean>,
    private val fileContent: MutableState<String>,
    private val editText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // 关闭内容对话框
        showContentDialog.value = false
        // 设置文本编辑状态变量的文本为当前文件内容
        editText.value = fileContent.value
    }
}
